/*
 * Creates the notification channels used for order alerts, and creates each one only if no channel
 * with that id exists yet. Three high-importance order channels go through ensureOrderChannel and
 * share the bundled bell sound and notification-usage audio attributes; two of them also get a
 * vibration pattern. A fourth, low-importance monitoring channel is built inline and shows no
 * badge. orderSoundUri builds the sound's resource URI from the package name and raw resource id.
 * ensureChannels can be called again at any time, since later calls find the channels and only
 * log.
 */
package com.rentatec.loja.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.util.Log
import com.rentatec.loja.R

object OrderNotificationChannels {
    private const val TAG = "OrderChannels"
    const val ORDERS_CHANNEL_ID = "orders_v2"
    const val BACKEND_ORDERS_CHANNEL_ID = "orders"
    const val LEGACY_NEW_ORDERS_CHANNEL_ID = "new_orders"
    const val ORDER_MONITOR_CHANNEL_ID = "order_monitor"

    fun ensureChannels(context: Context) {
        // The !! throws a NullPointerException if the NotificationManager service lookup returns
        // null.
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val soundUri = orderSoundUri(context)
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        ensureOrderChannel(
            manager = manager,
            channelId = ORDERS_CHANNEL_ID,
            name = "Pedidos",
            description = "Alertas de novos pedidos da loja",
            soundUri = soundUri,
            audioAttributes = audioAttributes,
            vibrate = true
        )
        ensureOrderChannel(
            manager = manager,
            channelId = BACKEND_ORDERS_CHANNEL_ID,
            name = "Pedidos",
            description = "Alertas de novos pedidos da loja",
            soundUri = soundUri,
            audioAttributes = audioAttributes,
            vibrate = true
        )
        ensureOrderChannel(
            manager = manager,
            channelId = LEGACY_NEW_ORDERS_CHANNEL_ID,
            name = "Novos pedidos",
            description = "Alertas de novos pedidos da loja",
            soundUri = soundUri,
            audioAttributes = audioAttributes,
            vibrate = false
        )
        // This channel is built here rather than through ensureOrderChannel because it uses low
        // importance, the default sound and no badge.
        if (manager.getNotificationChannel(ORDER_MONITOR_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    ORDER_MONITOR_CHANNEL_ID,
                    "Monitoramento",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Mantem o RentaTec monitorando novos pedidos"
                    setShowBadge(false)
                }
            )
            Log.i(TAG, "canal de notificacao criado id=$ORDER_MONITOR_CHANNEL_ID")
        }
    }

    fun orderSoundUri(context: Context): Uri {
        return Uri.parse("android.resource://${context.packageName}/${R.raw.bell_notification}")
    }

    private fun ensureOrderChannel(
        manager: NotificationManager,
        channelId: String,
        name: String,
        description: String,
        soundUri: Uri,
        audioAttributes: AudioAttributes,
        vibrate: Boolean
    ) {
        // Android keeps a channel's sound, vibration and importance once it is created, so an
        // existing id is skipped and never updated here.
        if (manager.getNotificationChannel(channelId) != null) {
            Log.i(TAG, "canal de notificacao existente id=$channelId")
            return
        }

        manager.createNotificationChannel(
            NotificationChannel(
                channelId,
                name,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                this.description = description
                setSound(soundUri, audioAttributes)
                if (vibrate) {
                    enableVibration(true)
                    // The values are milliseconds, alternating between off and on: no delay,
                    // vibrate 350, pause 160, then vibrate 350.
                    vibrationPattern = longArrayOf(0, 350, 160, 350)
                }
            }
        )
        Log.i(TAG, "canal de notificacao criado id=$channelId")
    }
}
