package com.rentatec.loja.push

import android.content.Context
import android.util.Log
import com.rentatec.loja.data.ApiClient
import com.rentatec.loja.data.DeviceConfigStore
import com.rentatec.loja.data.SessionStore
import com.rentatec.loja.data.StoreRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object PanelPushSync {
    private val scope = CoroutineScope(Dispatchers.IO)
    private val mutex = Mutex()

    @Volatile
    private var pending = false

    @Volatile
    private var running = false

    /**
     * At most one pass runs at a time. A request that arrives during a pass only sets pending, and
     * any number of such requests become one more pass. That rerun keeps this call's type but
     * fetches the whole order list, since the folded requests may name other orders.
     */
    fun requestSync(context: Context, type: String, orderId: String?) {
        scope.launch {
            val shouldStart = mutex.withLock {
                if (running) {
                    pending = true
                    Log.i("PanelPushSync", "sync pending type=$type orderId=$orderId")
                    false
                } else {
                    running = true
                    true
                }
            }

            if (!shouldStart) return@launch

            var passOrderId = orderId
            try {
                // Run again while new requests arrived during the previous pass.
                do {
                    // Cleared before the pass, so a request that arrives while the pass is running
                    // still triggers another loop.
                    mutex.withLock {
                        pending = false
                    }

                    syncPanelOrders(context.applicationContext, type, passOrderId)
                    passOrderId = null
                } while (mutex.withLock { pending })
            } finally {
                // Runs even if a pass throws or is cancelled; otherwise running would stay true
                // and later requests would never start a pass. A request that set pending after the
                // loop's last check is run by a new call, as it found this pass still running.
                val missed = mutex.withLock {
                    running = false
                    pending
                }
                Log.i("PanelPushSync", "sync finished")
                if (missed) requestSync(context, type, null)
            }
        }
    }

    private suspend fun syncPanelOrders(context: Context, type: String, orderId: String?) {
        val sessionStore = SessionStore(context)
        val session = sessionStore.state.first()
        val token = session.token
        if (token.isNullOrBlank()) {
            Log.i("PanelPushSync", "sync ignored type=$type sem sessao salva")
            return
        }

        val deviceConfig = DeviceConfigStore(context)
        val repository = StoreRepository(ApiClient(sessionStore).service, sessionStore, deviceConfig)
        // A failed or null store fetch counts as auto-accept enabled.
        val autoAcceptOrders = runCatching { repository.getStore() }.getOrNull()?.autoAcceptOrders != false
        Log.i(
            "PanelPushSync",
            "sync start type=$type orderId=${orderId.orEmpty()} storeId=${session.storeId.orEmpty()} deviceId=${deviceConfig.getOrCreateDeviceId()}"
        )

        if (!orderId.isNullOrBlank()) {
            val detail = runCatching { repository.order(orderId) }.getOrNull()
            if (detail != null) {
                OrderNotificationHelper.showNewOrder(
                    context = context,
                    orderId = detail.id,
                    shortId = detail.shortId,
                    customerName = detail.customerName,
                    status = detail.status,
                    createdAt = detail.createdAt,
                    autoAcceptOrders = autoAcceptOrders,
                    source = "firebase_wake:$type"
                )
                // A found order skips the full list fetch.
                return
            }
            Log.i("PanelPushSync", "pedido nao encontrado direto orderId=$orderId type=$type")
        }

        // A failed list fetch counts as an empty list; notifications are posted in reverse of the
        // returned order.
        runCatching { repository.orders(null) }
            .getOrNull()
            .orEmpty()
            .asReversed()
            .forEach { order ->
                OrderNotificationHelper.showNewOrder(
                    context = context,
                    orderId = order.id,
                    shortId = order.shortId,
                    customerName = order.customerName,
                    status = order.status,
                    createdAt = order.createdAt,
                    autoAcceptOrders = autoAcceptOrders,
                    source = "firebase_wake:$type"
                )
            }
    }
}
