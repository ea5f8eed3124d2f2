/*
 * Callback GetRequestTask invokes on the main thread with the response object and error text.
 */
package com.jalnolor.mafiaway.services;

public interface OnRequestReceivedListener {
    public void onReceived(Object object, String error);
}
