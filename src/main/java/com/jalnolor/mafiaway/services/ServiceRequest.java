/*
 * Base for request classes. It holds the Context given at construction and a session identifier,
 * which starts empty and is flagged as absent.
 */
package com.jalnolor.mafiaway.services;

import android.content.Context;

public class ServiceRequest {
    private static final String LOG_TAG = "ServiceRequest";

    public String sessionIdentifier = "";
    public boolean hasSessionIdentifier;

    public Context context;

    public ServiceRequest(Context context) {
        this.context = context;
        hasSessionIdentifier = false;
    }
}
