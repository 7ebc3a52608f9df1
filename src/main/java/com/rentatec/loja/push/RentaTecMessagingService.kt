/*
 * Handles Firebase Cloud Messaging callbacks for the store app. A renewed token is sent to the
 * backend only when a saved session token exists, with the repository built from freshly created
 * stores. Incoming data messages are routed by their "type" field: the two print types request
 * panel and embedded-agent syncs, NEW_ORDER shows a notification after session and store checks,
 * and any other type only ensures the channels exist. Session reads and network work run in
 * background coroutines so the callbacks return at once.
 */
package com.rentatec.loja.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.rentatec.loja.data.ApiClient
import com.rentatec.loja.data.DeviceConfigStore
import com.rentatec.loja.data.SessionStore
import com.rentatec.loja.data.StoreRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

class RentaTecMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "FCM token renovado tokenObtido=${token.isNotBlank()}")
        // Runs on a new IO scope that nothing cancels or awaits; a failed upload is only logged,
        // not retried here.
        CoroutineScope(Dispatchers.IO).launch {
            val sessionStore = SessionStore(applicationContext)
            val session = sessionStore.state.first()
            if (session.token.isNullOrBlank()) {
                Log.i(TAG, "token FCM nao enviado: sem sessao salva")
                return@launch
            }
            val repository =
                StoreRepository(ApiClient(sessionStore).service, sessionStore, DeviceConfigStore(applicationContext))
            runCatching {
                repository.registerPushTokensForCurrentDevice(token, "fcm_on_new_token")
            }.onFailure {
                Log.e(TAG, "falha ao enviar token ao backend: ${it.message}", it)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Missing keys become empty strings, so a single blank check covers both an absent and an
        // empty value.
        val type = message.data["type"].orEmpty()
        val orderId = message.data["orderId"].orEmpty()
        val payloadStoreId = message.data["storeId"].orEmpty()
        Log.i(
            TAG,
            "push recebido type=$type orderId=$orderId storeIdPresente=${payloadStoreId.isNotBlank()} dataKeys=${message.data.keys.joinToString(",")}"
        )
        // Done before routing, so the channels exist before any branch posts a notification.
        OrderNotificationChannels.ensureChannels(applicationContext)
        when (type) {
            "ORDER_PRINT_AVAILABLE", "PRINT_JOB_AVAILABLE" -> {
            PanelPushSync.requestSync(applicationContext, type, message.data["orderId"])
                // The panel sync gets orderId as sent (possibly null), while the agent sync falls
                // back to printJobId when orderId is absent.
                EmbeddedAgentPushSync.requestSync(applicationContext, type, message.data["orderId"] ?: message.data["printJobId"])
            }
            "NEW_ORDER" -> {
                if (orderId.isBlank()) {
                    Log.i(TAG, "notificacao ignorada: orderId vazio type=$type")
                    return
                }
                CoroutineScope(Dispatchers.IO).launch {
                    val session = SessionStore(applicationContext).state.first()
                    if (session.token.isNullOrBlank()) {
                        Log.i(TAG, "notificacao ignorada: sem sessao valida type=$type orderId=$orderId")
                        return@launch
                    }
                    // Checked only when the payload carries a storeId; a session with no storeId
                    // compares as "", so any non-blank payload storeId is rejected. For example,
                    // payload "12" against session store "7" drops the notification.
                    if (payloadStoreId.isNotBlank() && payloadStoreId != (session.storeId ?: "")) {
                        Log.i(TAG, "notificacao ignorada: storeId divergente type=$type orderId=$orderId currentStore=${session.storeId.orEmpty()}")
                        return@launch
                    }
                    OrderNotificationHelper.showNewOrder(
                        applicationContext,
                        orderId = orderId,
                        shortId = message.data["shortId"],
                        customerName = message.data["customerName"],
                        status = message.data["status"],
                        createdAt = message.data["createdAt"],
                        autoAcceptOrders = message.data["autoAcceptOrders"]?.toBooleanStrictOrNull(),
                        source = "firebase"
                    )
                }
            }
        }
    }

    companion object {
        private const val TAG = "RentaTecFCM"
    }
}
