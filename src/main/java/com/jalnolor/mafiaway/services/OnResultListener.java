/*
 * Receives ApiRequest outcomes: the response body string on success, or an error text that may be
 * null.
 */
package com.jalnolor.mafiaway.services;

public interface OnResultListener {
    public void onSuccess(ApiRequest.ApiAction action, Object object);
    public void onError(String error);
}
