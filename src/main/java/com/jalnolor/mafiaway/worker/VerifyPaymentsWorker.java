/*
 * Runs as a WorkManager background job that confirms a payment by sending an empty POST to a URL
 * taken from the job's input data. The HTTP status decides the outcome: 200 ends the work as
 * successful and 401 ends it as failed. Any other status, a missing status line, a malformed URL
 * or an I/O error asks WorkManager to retry, until the attempt limit stops it.
 */
package com.jalnolor.mafiaway.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class VerifyPaymentsWorker extends Worker {

    public static final String TAG = VerifyPaymentsWorker.class.getSimpleName();

    public static final String VERIFY_PAYMENT_URL = "VerifyPaymentUrl";

    /**
     * Compared with strict greater-than against the zero-based run attempt count, so attempts 0
     * through 6 (seven runs) go ahead before giving up.
     */
    public static final Integer MAX_ATTEMPTS = 6;

    public VerifyPaymentsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String verifyPaymentUrl = getInputData().getString(VERIFY_PAYMENT_URL);
        if (verifyPaymentUrl == null) {
            // Without a URL there is nothing to call, so the job fails for good instead of
            // retrying.
            return Result.failure();
        }
        if (getRunAttemptCount() > MAX_ATTEMPTS) {
            return Result.failure();
        }
        try {
            HttpParams params = new BasicHttpParams();
            // Allows 30 seconds to connect and 10 seconds of waiting for data on the socket.
            HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
            HttpConnectionParams.setSoTimeout(params, 10 * 1000);
            HttpClient client = new DefaultHttpClient(params);
            HttpPost request = new HttpPost(new URI(verifyPaymentUrl));
            HttpResponse response = client.execute(request);
            if (response != null && response.getStatusLine() != null) {
                int status = response.getStatusLine().getStatusCode();
                if (status == 401) {
                    return Result.failure();
                } else if (status == 200) {
                    return Result.success();
                }
            }
            Log.d(TAG, "Unable to verify payment: Unknown response");
            return Result.retry();
        } catch (URISyntaxException | IOException e) {
            Log.d(TAG, "Unable to verify payment: " + e.getMessage());
            return Result.retry();
        }
    }

}
