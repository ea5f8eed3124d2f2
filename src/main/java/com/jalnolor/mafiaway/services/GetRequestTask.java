/*
 * Runs an ApiRequest off the main thread. doInBackground creates the request on first use with the
 * stored URL, method and result listener, passes objData and submits it synchronously.
 * onPostExecute then runs on the main thread, dismisses any progress dialog and hands the
 * request's response object and error text to the received listener. OnResultListener callbacks
 * therefore fire on the background thread, before onReceived fires on the main thread.
 * setOnResultListener must be called before execute, because the listener is copied into the
 * request when it is created. Arguments given to execute are ignored.
 */
package com.jalnolor.mafiaway.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class GetRequestTask extends AsyncTask<String, Void, Void>{

    private Context context;
    private ProgressDialog progressDialog;
    private OnRequestReceivedListener onReceivedListener = null;
    private OnResultListener onResultListener = null;
    private Object objData;
    ApiRequest apiRequest =null;
    private ApiRequest.Method method;
    private ApiRequest.ApiAction action = ApiRequest.ApiAction.ACTION_NONE;
    private String url;

    public GetRequestTask(Context context, String url, Object objData, ApiRequest.ApiAction action) {
        this.context = context;
        this.objData = objData;
        this.url = url;
        this.action = action;
        method = ApiRequest.Method.GET;
    }

    public GetRequestTask(Context context, String url, Object objData, ApiRequest.ApiAction action, ApiRequest.Method method) {
        this.context = context;
        this.objData = objData;
        this.url = url;
        this.action = action;
        this.method = method;
    }

    @Override
    protected Void doInBackground(String... params) {
        if(apiRequest==null){
            apiRequest = new ApiRequest(context, url, method);
            apiRequest.setOnResultListener(onResultListener);
        }
        apiRequest.setObjectData(objData);
        apiRequest.submitRequest(action);
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void result) {
        if(progressDialog != null)
            progressDialog.dismiss();
        // Called after every run, successful or not; after a success the error text is empty.
        if(onReceivedListener != null)
            onReceivedListener.onReceived(apiRequest.getResponseObject(), apiRequest.getError() );
    }

    public void setOnTransactionReceivedListener(OnRequestReceivedListener onReceivedListener) {
        this.onReceivedListener=onReceivedListener;
    }

    public void setOnResultListener(OnResultListener onResultListener) {
        this.onResultListener=onResultListener;
    }
}
