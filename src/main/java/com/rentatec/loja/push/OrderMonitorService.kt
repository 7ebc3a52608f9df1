/*
 * Keeps a foreground service running that watches the store's orders and raises new-order alerts.
 * Each start command posts an ongoing notification and launches at most one monitor coroutine.
 * That coroutine first marks existing orders as seen. It then re-syncs every 15 seconds and on
 * each event from the order stream, reconnecting 2 seconds after the stream ends or fails. Each
 * sync reads the saved session, fetches orders and store settings, switches the persistent sound
 * on or off, and passes each order to the notification helper. All work runs on one IO scope that
 * onDestroy cancels.
 */
package com.rentatec.loja.push

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.rentatec.loja.MainActivity
import com.rentatec.loja.R
import com.rentatec.loja.data.ApiClient
import com.rentatec.loja.data.DeviceConfigStore
import com.rentatec.loja.data.SessionStore
import com.rentatec.loja.data.StoreRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

class OrderMonitorService : Service() {
    /**
     * With a SupervisorJob, a failure in the polling loop does not cancel the stream loop, and the
     * reverse also holds.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the monitor coroutine so that repeated start commands do not launch a second copy
     * while the first is still active.
     */
    private var monitorJob: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        OrderNotificationChannels.ensureChannels(applicationContext)
        Log.i(TAG, "onStartCommand startId=$startId")
        // This runs on every start command, before any work is launched, so the service is in the
        // foreground each time it is started.
        startForeground(MONITOR_NOTIFICATION_ID, buildMonitorNotification())
        if (monitorJob == null || monitorJob?.isActive != true) {
            monitorJob = scope.launch { monitorOrders() }
        }
        // START_STICKY lets the system recreate the service after it is killed; the intent is not
        // read here, so a null intent on restart does no harm.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        PersistentNewOrderSound.stop("monitor_destroy")
        // Cancelling the scope stops the monitor loop, the polling loop and any sync in flight.
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun monitorOrders() {
        val sessionStore = SessionStore(applicationContext)
        val deviceStore = DeviceConfigStore(applicationContext)
        val repository = StoreRepository(ApiClient(sessionStore).service, sessionStore, deviceStore)
        // This timestamp is the baseline: orders created at or before it count as already seen,
        // and the helper stores it.
        val monitorStartedAtMs = System.currentTimeMillis()
        OrderNotificationHelper.saveMonitorStartedAt(applicationContext, monitorStartedAtMs)
        val session = sessionStore.state.first()
        Log.i(
            TAG,
            "monitor iniciado sessao=${!session.token.isNullOrBlank()} storeId=${session.storeId.orEmpty()} deviceId=${deviceStore.getOrCreateDeviceId()}"
        )
        // The seed pass finishes before polling or the stream begins, so old orders are marked
        // seen before any pass can notify about them.
        syncVisibleOrders(sessionStore, deviceStore, monitorStartedAtMs, repository, seedOnly = true, source = "seed")
        // Polling is launched directly on the scope rather than under the monitor job, so it runs
        // until the scope is cancelled. Its first run comes 15 seconds after the seed.
        scope.launch {
            while (isActive) {
                delay(15000)
                syncVisibleOrders(sessionStore, deviceStore, monitorStartedAtMs, repository, source = "polling")
            }
        }
        while (scope.isActive) {
            try {
                // Each stream event triggers a full re-fetch through syncVisibleOrders; the
                // event's contents are ignored.
                repository.orderEvents().collect {
                    syncVisibleOrders(sessionStore, deviceStore, monitorStartedAtMs, repository, source = "sse")
                }
            } catch (_: Throwable) {
                // Stream failed or ended; reconnect after a short pause.
            }
            delay(2000)
        }
    }

    private suspend fun syncVisibleOrders(
        sessionStore: SessionStore,
        deviceStore: DeviceConfigStore,
        monitorStartedAtMs: Long,
        repository: StoreRepository,
        seedOnly: Boolean = false,
        source: String = "poll"
    ) {
        // The session is read on every sync, so a login or logout takes effect without restarting
        // the service.
        val session = sessionStore.state.first()
        if (session.token.isNullOrBlank()) {
            Log.i(TAG, "syncVisibleOrders ignorado: sem sessao salva source=$source")
            return
        }
        // A failed order fetch becomes an empty list, which stops the sound. A failed settings
        // fetch defaults autoAccept to true.
        val orders = runCatching { repository.orders(null) }.getOrDefault(emptyList())
        val storeSettings = runCatching { repository.getStore() }.getOrNull()
        val autoAccept = storeSettings?.autoAcceptOrders ?: true
        val soundEnabled = deviceStore.persistentNewOrderSoundEnabled.first()
        // Example: three orders, two of them NEW, with sound enabled and autoAccept false, start
        // the sound with the reason "monitor:polling:2".
        val pendingCount = orders.count { it.status.equals("NEW", ignoreCase = true) }
        if (soundEnabled && !autoAccept && pendingCount > 0) {
            PersistentNewOrderSound.start(applicationContext, "monitor:$source:$pendingCount")
        } else {
            PersistentNewOrderSound.stop("monitor:$source:pending=$pendingCount autoAccept=$autoAccept enabled=$soundEnabled")
        }
        // The seed pass marks only the baseline orders as seen and skips notification. Orders
        // created after the baseline stay unmarked, so later passes can still alert on them.
        if (seedOnly) {
            val baseline = orders.filterNot {
                OrderNotificationHelper.isCreatedAfterBaseline(it.createdAt, monitorStartedAtMs)
            }
            OrderNotificationHelper.seedAlreadySeen(
                applicationContext,
                baseline.flatMap { OrderNotificationHelper.notificationKeys(it.id, it.shortId) },
                "monitor_seed"
            )
            Log.i(TAG, "seed inicial baseline=${baseline.size} total=${orders.size} monitorStartedAtMs=$monitorStartedAtMs")
            return
        }
        // The list is walked from last to first, so notifications are raised in reverse of the
        // order the repository returns.
        orders.asReversed().forEach { order ->
            Log.i(
                TAG,
                "order seen source=$source orderId=${order.id} status=${order.status} createdAt=${order.createdAt} autoAccept=$autoAccept monitorStartedAtMs=$monitorStartedAtMs"
            )
            // Orders that do not qualify still have their keys recorded as seen, tagged with their
            // status.
            if (!OrderNotificationHelper.shouldNotifyAsNewOrder(order.status, autoAccept)) {
                OrderNotificationHelper.seedAlreadySeen(
                    applicationContext,
                    OrderNotificationHelper.notificationKeys(order.id, order.shortId),
                    "monitor_status_skip:${order.status}"
                )
                Log.i(TAG, "order ignored source=$source orderId=${order.id} status=${order.status} reason=not_new_or_autoaccepted")
                return@forEach
            }
            OrderNotificationHelper.showNewOrder(
                context = applicationContext,
                orderId = order.id,
                shortId = order.shortId,
                customerName = order.customerName,
                status = order.status,
                createdAt = order.createdAt,
                monitorStartedAtMs = monitorStartedAtMs,
                autoAcceptOrders = autoAccept,
                source = source
            )
        }
    }

    companion object {
        private const val TAG = "OrderMonitor"
        /**
         * This ID is used both for the foreground notification and as the PendingIntent request
         * code.
         */
        private const val MONITOR_NOTIFICATION_ID = 4100
    }

    private fun buildMonitorNotification(): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            action = MainActivity.ACTION_OPEN_ORDERS
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_OPEN_ORDER_TAB, "NEW")
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            MONITOR_NOTIFICATION_ID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val largeIcon = BitmapFactory.decodeResource(resources, R.drawable.rentatec_notification_large)
        return NotificationCompat.Builder(this, OrderNotificationChannels.ORDER_MONITOR_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_rentatec)
            .setLargeIcon(largeIcon)
            .setContentTitle("RentaTec ativo")
            .setContentText("Monitorando novos pedidos")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
    }
}
