/*
 * Runs the embedded print agent as a foreground service. Each start posts an ongoing notification
 * on the order-monitor channel and starts PollingCoordinator's polling, and destroying the service
 * stops it. The companion's start and stop build the Intent themselves, and start reports failure
 * as false instead of throwing.
 */
package com.rentatec.loja.printagent.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.rentatec.loja.R
import com.rentatec.loja.push.OrderNotificationChannels

/**
 * Keeps the embedded print agent's loop (PollingCoordinator.runPollingLoop) running while it lives.
 * Not sticky: only StoreAgentPrintCoordinator, after its gates, starts it.
 */
class PollingForegroundService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel must exist before a notification is posted to it on Android 8 and later.
        OrderNotificationChannels.ensureChannels(applicationContext)
        val notification = NotificationCompat.Builder(this, OrderNotificationChannels.ORDER_MONITOR_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_rentatec)
            .setContentTitle("Agente de impressao ativo")
            .setOngoing(true)
            .build()
        // startForeground must follow startForegroundService promptly or the system raises an
        // error. Reusing NOTIFICATION_ID means repeated starts update one notification.
        startForeground(NOTIFICATION_ID, notification)
        // Runs on every start command, including repeated starts of a service that is already
        // running.
        PollingCoordinator.startPolling()
        return START_NOT_STICKY
    }

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Polling is stopped before the superclass teardown, so it ends with the service.
        PollingCoordinator.stopPolling()
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 4201

        /**
         * Catches the refusal to start a foreground service, logs its message and returns false
         * instead of throwing.
         */
        fun start(context: Context): Boolean = runCatching {
            ContextCompat.startForegroundService(context, Intent(context, PollingForegroundService::class.java))
        }.onFailure { Log.w("EmbeddedPrintAgent", "PollingForegroundService nao iniciado: ${it.message}") }.isSuccess

        fun stop(context: Context) {
            context.stopService(Intent(context, PollingForegroundService::class.java))
        }
    }
}
