/*
 * Fetches one menu body with a GET from the default URL followed by prefixUrl and then data. When
 * the fetch succeeds, onSuccess keeps the body as a String and sends message 3 if getData was
 * called with left true, or 4 otherwise. onError sends ERROR. Call the setters before getData, and
 * read getDataObject only after a success message, because until then it is null.
 */
package com.jalnolor.mafiaway.task;

import android.content.Context;
import android.os.Handler;

import com.jalnolor.mafiaway.services.ApiRequest;
import com.jalnolor.mafiaway.services.GetRequestTask;
import com.jalnolor.mafiaway.services.OnResultListener;
import com.jalnolor.mafiaway.util.ApplicationConstants;

/**
 * Downloads one menu file from the game server. The body is kept for getDataObject and the
 * handler gets message 3 for the left menu, 4 for the right one, or ERROR.
 */
public class MenuTask implements OnResultListener {
    public static final int ERROR = 0;

    private final Context context;
    private final Handler handler;
    private String prefixUrl = "";
    private String data = "";
    private String dataObject;
    /**
     * Saved by getData so that the asynchronous success callback knows which message to send.
     */
    private boolean left;

    public MenuTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void setPrefixUrl(String prefixUrl) {
        this.prefixUrl = prefixUrl;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void getData(boolean left) throws InterruptedException {
        this.left = left;
        // Example: with prefix "menu/" and data "left.json" the request goes to the base URL plus
        // menu/left.json. Both fields start empty, so the bare base URL is fetched by default.
        String url = ApplicationConstants.getDefaultUrl() + prefixUrl + data;
        GetRequestTask task = new GetRequestTask(context, url, null, ApiRequest.ApiAction.ACTION_NONE);
        task.setOnResultListener(this);
        task.execute();
    }

    public String getDataObject() {
        return dataObject;
    }

    @Override
    public void onSuccess(ApiRequest.ApiAction action, Object object) {
        dataObject = (String) object;
        handler.sendEmptyMessage(left ? 3 : 4);
    }

    @Override
    public void onError(String error) {
        handler.sendEmptyMessage(ERROR);
    }
}
