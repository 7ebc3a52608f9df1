/*
 * Handles the broadcast sent when an order notification is dismissed. It reads the orderId and
 * notificationKeys extras and passes them to OrderNotificationHelper.markNotificationDismissed
 * with the source "delete_intent".
 */
package com.rentatec.loja.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class OrderNotificationDismissedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val orderId = intent.getStringExtra("orderId")
        // A missing keys extra becomes an empty list, so the helper and the log get a list, while
        // orderId may still be null.
        val keys = intent.getStringArrayListExtra("notificationKeys").orEmpty()
        OrderNotificationHelper.markNotificationDismissed(
            context.applicationContext,
            orderId,
            keys,
            "delete_intent"
        )
        Log.i(TAG, "notificacao dispensada orderId=${orderId.orEmpty()} keys=${keys.size}")
    }

    companion object {
        private const val TAG = "OrderNotifyDismiss"
    }
}
