/*
 * Connects to Google Play Billing and turns in-app purchases of a fixed set of products into
 * server-side verification. The constructor opens the BillingClient with this object as the
 * purchase listener. purchase looks up the product's details and launches the purchase screen on
 * the context, which must be an Activity. Play then calls onPurchasesUpdated, which passes each
 * purchase to handlePurchase. handlePurchase rejects unknown products, starts verification through
 * the attached TabFragment and a WorkManager job, and consumes the purchase. The consume result
 * arrives in onConsumeResponse.
 */
package com.jalnolor.mafiaway.services;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jalnolor.mafiaway.R;
import com.jalnolor.mafiaway.view.fragment.TabFragment;
import com.jalnolor.mafiaway.worker.VerifyPaymentsWorker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InAppBilling implements PurchasesUpdatedListener, PurchasesResponseListener, ConsumeResponseListener {
    public static final String TAG = "In App Billing";
    private static final String SKU_500 = "belcredits.500";
    private static final String SKU_2000 = "belcredits.2000";
    private static final String SKU_4000 = "belcredits.4000";
    private static final String SKU_10500 = "belcredits.10500";
    private static final String SKU_21500 = "belcredits.21500";
    private static final String SKU_45000 = "belcredits.45000";
    private static final String SKU_120000 = "belcredits.120000";
    private static final String SKU_TEST = "android.test.purchased";
    /**
     * Only these seven product ids pass handlePurchase. SKU_TEST is not among them, so a purchase
     * of it is logged as unknown and is neither verified nor consumed.
     */
    private static final ArrayList<String> validSkus = new ArrayList<String>(Arrays.asList(SKU_500, SKU_2000, SKU_4000, SKU_10500, SKU_21500, SKU_45000, SKU_120000));
    /**
     * While false, handlePurchase consumes every accepted purchase, which lets the same product be
     * bought again.
     */
    public static final boolean testPurchases = false;
    private BillingClient billingClient;
    private Context context;
    private TabFragment siteLoader;
    /**
     * Delay before the next reconnect attempt. It doubles after each disconnect and is never
     * reset, giving 1000, 2000, 4000 ms and so on over this object's life.
     */
    private int reconnectMilliseconds = 1000;
    public WebView webView;

    static {
        isEmulator();
    }

    public InAppBilling(Context context, TabFragment siteLoader) {
        this.context = context;
        this.siteLoader = siteLoader;

        Log.d(TAG, "Creating In App Billing.");
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d(TAG, "Setup finished.");

                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Problem setting up Billing Client: " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing Client disconnected.");

                Handler handler = new Handler();
                // The lambda passes this same listener back in, so every later disconnect
                // schedules another attempt with the delay in effect at that time.
                handler.postDelayed(() -> billingClient.startConnection(this), reconnectMilliseconds);

                // Exponential backoff in connecting.
                reconnectMilliseconds *= 2;
            }
        });
    }

    public void purchase(final String productId) {
        isEmulator();
        Log.i(TAG, "Trying to purchase: " + productId);

        // Query SkuDetails
        SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder();
        skuParams.setSkusList(Collections.singletonList(productId)).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(skuParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Uses only the first returned detail. An empty list ends the purchase with
                    // nothing launched and nothing logged.
                    list.stream().findFirst().ifPresent(skuDetails -> {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        // Launch Billing Flow
                        billingClient.launchBillingFlow((Activity) context, flowParams);
                    });
                } else {
                    Log.e(TAG, "Error while purchasing: " + billingResult.getDebugMessage());
                }
            }
        });
    }

    private static boolean isEmulator() {
        return Build.FINGERPRINT.contains("generic");
    }

    public void queryPurchasedItems() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);

    }

    /**
     * purchaseData is Base64-encoded with DEFAULT flags, so the result contains line breaks, and
     * is then URL-encoded. The signature is only URL-encoded. Both feed two verification requests:
     * a page load through the fragment when it is attached, and a background worker job that is
     * always enqueued.
     */
    public void verifyPayment(String purchaseData, String signature) {
        String purchaseDataEncoded = "";
        String signatureEncoded = "";

        try {
            purchaseDataEncoded = URLEncoder.encode(Base64.encodeToString(purchaseData.getBytes(), Base64.DEFAULT), "UTF-8");
            signatureEncoded = URLEncoder.encode(signature, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Skipped when the fragment is missing or detached; in that case only the worker carries
        // out verification.
        if (this.siteLoader != null && this.siteLoader.isAdded() && this.siteLoader.getContext() != null) {
            String verifyUrl = "https://billing.example/verifyPaymentAndroid.php?" + "purchase_data=" + purchaseDataEncoded + "&signature=" + signatureEncoded;
            siteLoader.loadUrl(webView, verifyUrl);
        }

        // Also have the backend verify the payment through a background worker
        String username = "";

        if (context != null) {
            // Reads the stored login from the Activity's private preferences under the key in
            // R.string.username, and stays empty when none is stored. This cast requires context
            // to be an Activity.
            username = ((Activity) context).getPreferences(Context.MODE_PRIVATE).getString(context.getString(R.string.username), "");
        }

        String verifyUrl = "https://billing.example/verifyPaymentAndroidBackend.php?" + "login=" + username + "&purchase_data=" + purchaseDataEncoded + "&signature=" + signatureEncoded;
        // The full URL reaches VerifyPaymentsWorker under the key VerifyPaymentUrl. WorkManager
        // keeps the job queued until it can run.
        Data inputData = new Data.Builder()
                .putString("VerifyPaymentUrl", verifyUrl)
                .build();
        OneTimeWorkRequest verifyPaymentsWorker = new OneTimeWorkRequest.Builder(VerifyPaymentsWorker.class)
                .setInputData(inputData)
                .build();
        WorkManager.getInstance(context).enqueue(verifyPaymentsWorker);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Error in purchases response: " + billingResult.getDebugMessage());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        // A null list with an OK code falls through to the last branch and is logged as an error.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.e(TAG, "Error in purchases updated: " + billingResult.getDebugMessage());
        } else {
            Log.e(TAG, "Error in purchases updated: " + billingResult.getDebugMessage());
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, @NonNull String s) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Error in consume response: " + billingResult.getDebugMessage());
        }
    }

    /**
     * Verification is started and consumption requested without waiting for either verification
     * request to finish.
     */
    private void handlePurchase(Purchase purchase) {
        //Check that the purchase contains one of the known SKUs
        if (purchase.getSkus().stream().noneMatch(validSkus::contains)) {
            Log.e(TAG, "Unknown SKU for purchase");
            return;
        }

        //Success
        Log.d(TAG, "Successful resultcode from purchase activity.");
        Log.d(TAG, "Purchase data: " + purchase.getOriginalJson());
        Log.d(TAG, "Data signature: " + purchase.getSignature());

        //Verify purchase
        verifyPayment(purchase.getOriginalJson(), purchase.getSignature());

        // Consume purchase
        if (!testPurchases) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            // The consume result is delivered to onConsumeResponse, which only logs failures.
            billingClient.consumeAsync(consumeParams, this);
        }
        Log.d(TAG, "Purchase signature successfully verified.");
    }
}
