/*
 * Performs one blocking HTTP call on the calling thread and reports the outcome through an
 * OnResultListener. The constructors fix the URL and method, and setObjectData may store a
 * reference key. submitRequest then builds a new client, sends the request, reads the whole body
 * as UTF-8 and sorts the status code into a success body or an error text before calling the
 * listener. error is set by submitRequest but never cleared, so it carries over between calls on
 * the same object. GetRequestTask reads getError and getResponseObject afterwards.
 */
package com.jalnolor.mafiaway.services;

import android.content.Context;
import android.util.Log;

import com.jalnolor.mafiaway.util.ApplicationConstants;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ApiRequest extends ServiceRequest {
    private static final String LOG_TAG = "ApiRequest";

    /**
     * Must be set before submitRequest. onSuccess and onError run on whichever thread called
     * submitRequest.
     */
    private OnResultListener listener;

    private Method method;
    private String url;

    private String referenceKey = "";
    /**
     * Sent as the JSON body of POST and PUT requests only when non-empty.
     */
    private String postData = "";
    private String getData = "";

    private ApiAction informationAction = ApiAction.ACTION_NONE;

    /**
     * Stays empty on success. Any non-empty value makes submitRequest report onError, even when a
     * response body is available.
     */
    private String error = "";
    private String errorNumber = "";


    /**
     * Defaults to GET.
     */
    public ApiRequest(Context context, String url) {
        super(context);
        this.url = url;
        this.method = Method.GET;
    }

    public ApiRequest(Context context, String url, Method method) {
        super(context);
        this.url = url;
        this.method = method;
    }

    public enum Method {
        GET,
        POST,
        PUT,
        DELETE,
        HEAD
    }

    /**
     * Clears the GET data and stores a string argument as the reference key
     */
    public void setObjectData(Object data) {
        getData = "";

        // A null or non-String argument leaves referenceKey unchanged.
        if (data == null) {
            //no data
        } else if (data instanceof String) {
            referenceKey = (String) data;
        }
    }

    /**
     * Immediately processes a request and reports the result to the listener
     */
    public void submitRequest(ApiAction informationAction) {
        this.informationAction=informationAction;

        StringBuilder sb = new StringBuilder();

        try {
            HttpParams httpParameters = new BasicHttpParams();
            // Allows 30 000 ms to establish the connection, and 10 000 ms of read inactivity
            // before the socket times out.
            int timeoutConnection = 30000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            // Writes the same 10 s socket timeout again under its raw parameter name.
            httpParameters.setIntParameter("http.socket.timeout", timeoutSocket);
            // A new client is built for each call, so connections and cookies are not shared
            // between requests.
            HttpClient client = new DefaultHttpClient(httpParameters);

            HttpResponse response = null;
            HttpEntity responseEntity = null;
            StatusLine status = null;


            String responseString = null;
            try {
                if (method == Method.POST) {
                    HttpPost httpPost = new HttpPost(url);
                    httpPost.setHeader("Accept", "application/json");
                    httpPost.setHeader("Content-Type", "application/json");

                    // A null or empty postData sends the request without a body.
                    if (postData != null && postData.length() > 0)
                        httpPost.setEntity(new StringEntity(postData));

                    response = client.execute(httpPost);
                } else if (method == Method.PUT) {
                    HttpPut httpPut = new HttpPut(url);
                    httpPut.setHeader("Accept", "application/json");
                    httpPut.setHeader("Content-Type", "application/json");

                    if (postData != null && postData.length() > 0)
                        httpPut.setEntity(new StringEntity(postData));

                    response = client.execute(httpPut);
                } else if (method == Method.DELETE) {
                    HttpDelete delete = new HttpDelete(url);
                    delete.setHeader("Accept", "application/json");
                    delete.setHeader("Content-Type", "application/json");

                    response = client.execute(delete);
                } else {
                    HttpGet httpGet = new HttpGet(url);
                    response = client.execute(httpGet);
                }
                status = response.getStatusLine();

                responseEntity = response.getEntity();
                // A response without an entity leaves sb empty. An error code then stores an empty
                // error text, so onError receives "".
                if (responseEntity != null) {
                    sb.append(EntityUtils.toString(responseEntity, "UTF-8"));
                }
            } catch (ClientProtocolException clientProtocolException) {
                // Both exceptions are only logged. status stays null and sb stays empty, and the
                // classification below still runs.
                Log.e(LOG_TAG , clientProtocolException.getMessage());
            } catch (IOException ioException) {
                Log.e(LOG_TAG , ioException.getMessage());
            }

            if (ApplicationConstants.loggingEnabled()) {
                Log.d(LOG_TAG , "status   " + status);
                Log.d(LOG_TAG , "response " + sb.toString());
            }

            // Codes 500, 401, 404, 400 and 422 store the body as error, and 503 or no answer at
            // all (a network failure or timeout) stores a fixed message. Every other code, 205 and
            // all remaining 2xx or 3xx included, keeps the body as responseString.
            if(status != null && status.getStatusCode() == 500) {
                error  = sb.toString();
            }
            else if(status == null || status.getStatusCode() == 503) {
                error = "Het is op dit moment niet mogelijk om gegevens op te halen. Probeer het later nog eens.";
            } else if(status.getStatusCode() == 401) {
                error = sb.toString();
            }  else if(status.getStatusCode() == 404) {
                error = sb.toString();
            } else if(status.getStatusCode() == 400) {
                error = sb.toString();
            } else if(status.getStatusCode() == 422) {
                Log.i(LOG_TAG, "error" + sb.toString());
                error = sb.toString();
            } else if(status.getStatusCode() == 205) {
                responseString = sb.toString();
            } else if(status.getStatusCode() != 404) {
                responseString = sb.toString();
            }

            // Example: a 200 with body {"ok":1} sets responseString; with error still empty,
            // onSuccess receives that text. A 404 leaves responseString null, so the else branch
            // reports the body as the error.
            if(responseString != null) {
                if(listener!=null){
                    // Because error is never cleared, a failure stored by an earlier call on this
                    // object turns a later success into onError.
                    if(error.equalsIgnoreCase("")) listener.onSuccess(this.informationAction, responseString);
                    else listener.onError(error);

                }
            } else {

                listener.onError(error);
            }

        } catch (Exception e) {
            // Catches runtime failures, such as the IllegalArgumentException HttpGet throws for a
            // malformed URL. The message passed to onError may be null.
            if(e.getMessage() != null) Log.v("error", e.getMessage());
            if(listener!=null){
                listener.onError(e.getMessage());
            }
        }

    }


    public void setOnResultListener(OnResultListener listener) {
        this.listener=listener;
    }

    public String getError() {
        return error;
    }

    /**
     * Always returns null, so GetRequestTask passes null as the received object.
     */
    public Object getResponseObject() {
        return null;
    }

    public enum ApiAction {ACTION_NONE
    }

}
