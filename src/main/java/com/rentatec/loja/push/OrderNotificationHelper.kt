package com.rentatec.loja.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.app.NotificationCompat
import com.rentatec.loja.AppForegroundState
import com.rentatec.loja.MainActivity
import com.rentatec.loja.R
import java.time.OffsetDateTime

/**
 * All alert state sits in one private SharedPreferences file: a set of seen keys, a set of
 * dismissed keys and the monitor's start time in milliseconds. The set-changing methods are
 * synchronized on this object, so two read-modify-write updates of a set cannot lose each other's
 * keys.
 */
object OrderNotificationHelper {
    private const val TAG = "OrderNotify"
    private const val PREFS = "order_notifications"
    /**
     * Both sets only grow, with each alerted, seeded or dismissed order, until
     * clearNotificationHistory empties the file.
     */
    private const val KEY_SEEN = "seen_keys"
    private const val KEY_DISMISSED = "dismissed_keys"
    private const val KEY_MONITOR_STARTED_AT = "monitor_started_at_ms"

    /**
     * Posts one new-order alert per order. Keys already seen or dismissed are skipped, and so are
     * orders created before the monitor baseline (the given one, else the saved one). A null
     * status or auto-accept, as a NEW_ORDER push may carry, counts as NEW and manual review.
     */
    @Synchronized
    fun showNewOrder(
        context: Context,
        orderId: String,
        shortId: String?,
        customerName: String?,
        status: String?,
        createdAt: String?,
        autoAcceptOrders: Boolean?,
        source: String,
        monitorStartedAtMs: Long? = null
    ) {
        val keys = notificationKeys(orderId, shortId)
        // The status check comes before any read or write, so a skipped order is not marked seen
        // and can still alert later as NEW.
        if (!shouldNotifyAsNewOrder(status ?: "NEW", autoAcceptOrders ?: false)) {
            Log.i(TAG, "notificacao ignorada orderId=$orderId status=$status autoAccept=$autoAcceptOrders source=$source")
            return
        }
        val prefs = prefs(context)
        // An explicit baseline takes precedence; with none saved it is 0, which turns the time
        // check off.
        val baseline = monitorStartedAtMs ?: prefs.getLong(KEY_MONITOR_STARTED_AT, 0L)
        // A null createdAt skips the time check, but an unparsable one counts as old and
        // suppresses the alert; with baseline 1000, an order at exactly 1000 ms is skipped.
        if (baseline > 0 && createdAt != null && !isCreatedAfterBaseline(createdAt, baseline)) {
            Log.i(TAG, "notificacao ignorada orderId=$orderId anterior ao monitor source=$source")
            return
        }
        val seen = prefs.getStringSet(KEY_SEEN, emptySet()).orEmpty()
        val dismissed = prefs.getStringSet(KEY_DISMISSED, emptySet()).orEmpty()
        // A match on any one key suppresses the alert: keys [id, "short:42"] are skipped if only
        // "short:42" is already in either set.
        if (keys.any { it in seen || it in dismissed }) {
            Log.i(TAG, "notificacao ja exibida orderId=$orderId source=$source")
            return
        }
        // Keys are recorded before posting, so a second call for the same order, even from another
        // source, returns early. apply() updates the in-memory preferences at once and writes to
        // disk later.
        prefs.edit().putStringSet(KEY_SEEN, seen + keys).apply()

        // The same orderId always yields the same notification id and PendingIntent request codes,
        // so re-posting replaces the earlier alert.
        val notificationId = orderId.hashCode()
        val openIntent = Intent(context, MainActivity::class.java).apply {
            action = MainActivity.ACTION_OPEN_ORDERS
            // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TOP
            // reuses an existing MainActivity instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_OPEN_ORDER_TAB, "NEW")
        }
        val deleteIntent = Intent(context, OrderNotificationDismissedReceiver::class.java).apply {
            putExtra("orderId", orderId)
            // The delete intent carries exactly the keys this alert used, so a swipe-away can mark
            // them dismissed.
            putStringArrayListExtra("notificationKeys", ArrayList(keys))
        }
        // UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same request
        // code, and FLAG_IMMUTABLE satisfies the mutability flag Android 12 requires.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // A null or blank short id gives the plain "Novo pedido" title.
        val title = shortId?.takeIf { it.isNotBlank() }?.let { "Novo pedido #$it" } ?: "Novo pedido"
        val notification = NotificationCompat.Builder(context, OrderNotificationChannels.ORDERS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_rentatec)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.rentatec_notification_large))
            .setContentTitle(title)
            .setContentText(customerName?.takeIf { it.isNotBlank() } ?: "Toque para ver o pedido")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, notificationId, openIntent, flags))
            .setDeleteIntent(PendingIntent.getBroadcast(context, notificationId, deleteIntent, flags))
            .build()
        // The !! makes a missing NotificationManager throw instead of dropping the alert silently.
        context.getSystemService(NotificationManager::class.java)!!.notify(notificationId, notification)
        Log.i(TAG, "notificacao exibida orderId=$orderId source=$source foreground=${AppForegroundState.isInForeground}")
    }

    @Synchronized
    fun markNotificationDismissed(context: Context, orderId: String?, notificationKeys: List<String>, reason: String) {
        val prefs = prefs(context)
        val dismissed = prefs.getStringSet(KEY_DISMISSED, emptySet()).orEmpty()
        // The orderId is added alongside the keys, so the order counts as dismissed even when the
        // key list is empty; a null orderId is left out, and duplicates collapse in the set.
        prefs.edit().putStringSet(KEY_DISMISSED, dismissed + notificationKeys + listOfNotNull(orderId)).apply()
        Log.i(TAG, "notificacao dispensada orderId=${orderId.orEmpty()} reason=$reason")
    }

    @Synchronized
    fun seedAlreadySeen(context: Context, keys: List<String>, reason: String) {
        val prefs = prefs(context)
        val seen = prefs.getStringSet(KEY_SEEN, emptySet()).orEmpty()
        // Marks keys as seen without posting anything, so later showNewOrder calls for them stay
        // silent.
        prefs.edit().putStringSet(KEY_SEEN, seen + keys).apply()
        Log.i(TAG, "pedidos marcados como vistos keys=${keys.size} reason=$reason")
    }

    fun saveMonitorStartedAt(context: Context, startedAtMs: Long) {
        // The stored baseline is used by showNewOrder only when the caller passes none.
        prefs(context).edit().putLong(KEY_MONITOR_STARTED_AT, startedAtMs).apply()
    }

    // A missing or unreadable createdAt counts as not after the baseline.
    fun isCreatedAfterBaseline(createdAt: String?, baselineMs: Long): Boolean {
        val createdAtMs = createdAt?.let {
            // OffsetDateTime.parse needs ISO text with an offset, such as a trailing "Z" or
            // "-03:00"; text without one fails and counts as not after.
            runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
        } ?: return false
        // Strictly greater: an order created in the baseline millisecond itself counts as old.
        return createdAtMs > baselineMs
    }

    // Only orders still waiting for manual acceptance alert as new.
    fun shouldNotifyAsNewOrder(status: String, autoAccept: Boolean): Boolean =
        status.equals("NEW", ignoreCase = true) && !autoAccept

    @Synchronized
    fun clearNotificationHistory(context: Context, reason: String) {
        // Clearing removes both sets and the saved baseline, so every key counts as unseen and the
        // time check is off until a new baseline is saved or passed.
        prefs(context).edit().clear().apply()
        Log.i(TAG, "historico de notificacoes limpo reason=$reason")
    }

    /** An order's alert keys: its id and, with a short id, "short:<shortId>". */
    fun notificationKeys(orderId: String, shortId: String?): List<String> =
        listOfNotNull(orderId, shortId?.takeIf { it.isNotBlank() }?.let { "short:$it" })

    /**
     * Reads through the application context; MODE_PRIVATE limits the file to this app.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
