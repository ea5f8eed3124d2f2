package com.jalnolor.mafiaway

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Hands each push message to the open screen: SHOW_PUSH_POPUP for the current screen and
 * ManageConnection_broadcast_receiver_intent_filter for the tabbed one.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val title = remoteMessage.data["title"]
        val message = remoteMessage.data["message"]

        sendBroadcast(Intent("SHOW_PUSH_POPUP").setPackage(packageName)
            .putExtra("title", title)
            .putExtra("message", message))
        sendBroadcast(Intent("ManageConnection_broadcast_receiver_intent_filter").setPackage(packageName)
            .putExtra("messageSender", title)
            .putExtra("message", message))
    }
}
