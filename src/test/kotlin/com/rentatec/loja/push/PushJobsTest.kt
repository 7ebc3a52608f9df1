/*
 * Tests the push and background side of the app: RentaTecMessagingService handling FCM data
 * messages, the boot recovery work, OrderMonitorService, and the order notifications they raise.
 * Every test starts with a reset stub and a fresh login through TestBackend. Pushes are delivered
 * by calling onMessageReceived on a service that Robolectric builds, and results are read from the
 * shadow NotificationManager, the stub's state or shared preferences. Because the handlers hand
 * work to the main looper and to background threads, the tests wait with awaitMain or settle
 * instead of asserting at once.
 */
package com.rentatec.loja.push

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import com.rentatec.loja.TestBackend
import com.rentatec.loja.TestBackend.awaitMain
import com.rentatec.loja.data.DeviceConfigStore
import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.data.SessionStore
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.stubs.PrinterStub
import com.rentatec.loja.stubs.StubBackend
import com.rentatec.loja.stubs.StubOrder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val stub = StubBackend.shared()
    private val sessions = SessionStore(app)
    private lateinit var repo: StoreRepository

    @Before
    fun login() {
        // Resets before the test as well, since other test classes share this stub and not all of
        // them reset it.
        stub.reset()
        repo = TestBackend.loggedInRepository(app)
    }

    @After
    fun resetStub() = stub.reset()

    /**
     * Only notifications on the orders channel count.
     */
    private fun orderAlerts(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications
            .filter { it.channelId == OrderNotificationChannels.ORDERS_CHANNEL_ID }

    private fun text(notification: Notification, key: String) = notification.extras.getCharSequence(key).toString()


    /**
     * Idles the main looper twenty times with 25 ms pauses, about half a second in all, so any
     * work that would post a notification has run before a test checks that none came.
     */
    private fun settle() = repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }

    /**
     * Builds a new service for each call, and the data pairs become the message's data map.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(RentaTecMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("panel@fcm").setData(mapOf(*data)).build())

    /**
     * shortId is the id's last three characters, for example b01 for p2-b01. createdAt defaults to
     * now but can be set in the past.
     */
    private fun newOrder(id: String, customer: String, createdAt: Instant = Instant.now()) = StubOrder(
        id = id, shortId = id.takeLast(3), customerName = customer, status = "NEW", createdAt = createdAt.toString(),
    ).also { stub.addOrder(it) }

    @Test
    fun newOrderPushNotifiesOnceForOwnStoreWhileLoggedIn() {
        // This push is ignored because its storeId is not the logged-in store.
        push("type" to "NEW_ORDER", "orderId" to "p1-other", "storeId" to "other-store")
        push("type" to "NEW_ORDER", "orderId" to "p1-a01", "storeId" to stub.store.id, "shortId" to "a01", "customerName" to "Joana")
        awaitMain("notification") { orderAlerts().isNotEmpty() }
        // The same order again must not add a second notification, which is why single is used
        // below.
        push("type" to "NEW_ORDER", "orderId" to "p1-a01", "storeId" to stub.store.id, "shortId" to "a01", "customerName" to "Joana")
        settle()
        val alert = orderAlerts().single()
        assertEquals("Novo pedido #a01", text(alert, Notification.EXTRA_TITLE))
        assertEquals("Joana", text(alert, Notification.EXTRA_TEXT))

        // Once logged out, even a new order for the store's own id raises nothing.
        runBlocking { sessions.clear() }
        push("type" to "NEW_ORDER", "orderId" to "p1-a02", "storeId" to stub.store.id)
        settle()
        assertEquals(1, orderAlerts().size)
    }

    @Test
    fun printPushSyncsPanelAndRunsTheActiveAgent() = runBlocking {
        // This device is the store's active agent with a TCP printer; the seed's store is open all day.
        val printer = PrinterStub.start()
        val devices = DeviceConfigStore(app)
        // Makes this device the active ANDROID_DEVICE agent with a TCP PrinterStub.
        repo.updatePrintAgentConfig("ANDROID_DEVICE", devices.getOrCreateDeviceId())
        repo.saveLocalPrinterConfig(LocalPrinterConfig(mode = "TCP", tcpHost = printer.host, tcpPort = printer.port,
            agentToken = stub.store.agents.first().token!!, agentTokenValidated = true))
        try {
            // Creates one NEW order for the notification and one accepted order, whose queued
            // ticket the agent should print.
            newOrder("p2-b01", "Carlos")
            repo.acceptOrder(newOrder("p2-b02", "Bia").id)
            // The push names only the NEW order, yet the pass it starts also prints the other
            // order's queued job.
            push("type" to "PRINT_JOB_AVAILABLE", "orderId" to "p2-b01")
            awaitMain("notification from print push") { orderAlerts().any { text(it, Notification.EXTRA_TEXT) == "Carlos" } }
            awaitMain("agent printed the queued ticket") { stub.order("p2-b02").status == "PRINTED" }
            // The agent may report the job before the printer stand-in has read the closed connection.
            assertTrue(printer.awaitPrints(1))
        } finally {
            printer.stop()
        }
    }

    @Test
    fun printPushForAnotherOrderDuringAPassStillNotifiesIt() {
        newOrder("p6-e01", "Edu")
        newOrder("p6-e02", "Eva")
        // The stub answers no request until both pushes are in, so the second arrives during the first's pass.
        synchronized(stub.state) {
            push("type" to "PRINT_JOB_AVAILABLE", "orderId" to "p6-e01")
            push("type" to "PRINT_JOB_AVAILABLE", "orderId" to "p6-e02")
            Thread.sleep(300)
        }
        awaitMain("notifications for both orders") {
            orderAlerts().map { text(it, Notification.EXTRA_TEXT) }.containsAll(listOf("Edu", "Eva"))
        }
    }

    @Test
    fun bootEnqueuesRecoveryThatStartsMonitorAndTokenRegistersAsPanel() {
        // A device as it boots: its process name, a validated network and the manifest's providers
        // (Robolectric fills in none of them itself).
        app.applicationInfo.processName = app.packageName
        // Marks the active network as connected to the internet and validated.
        val net = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // These providers start Firebase and androidx.startup, which brings up WorkManager, before
        // the boot broadcast is sent.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Addressed to this package so that the app's own boot receiver gets it.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        val work = WorkManager.getInstance(app)
        awaitMain("recovery work done") {
            // Done once the single unique boot work has SUCCEEDED, after which OrderMonitorService
            // must have been started.
            work.getWorkInfosForUniqueWork("rentatec_boot_sync").get().singleOrNull()?.state == WorkInfo.State.SUCCEEDED
        }
        assertEquals(OrderMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Offline the FCM token request fails, so the recovery registers no token.
        assertTrue(synchronized(stub.state) { stub.store.pushTokens.isEmpty() })

        // A new token must be registered on the stub with the PANEL role.
        Robolectric.buildService(RentaTecMessagingService::class.java).create().get().onNewToken("fcm-token-p3")
        awaitMain("PANEL token on stub") {
            synchronized(stub.state) { stub.store.pushTokens.any { it.token == "fcm-token-p3" && it.role == "PANEL" } }
        }
    }

    @Test
    fun monitorNotifiesOrdersAfterStartAndPlaysSoundOnlyForManualReview() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Gives every data source an empty media info so the shadow players accept whatever sound
        // the service loads. Each player created is collected in players.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Turns on the persistent new-order sound setting.
        runBlocking { DeviceConfigStore(app).savePersistentNewOrderSoundEnabled(true) }
        // This order is created a minute before the monitor starts. It counts as a pending NEW
        // order for the sound, but it never gets a notification.
        val before = newOrder("p4-c01", "Antes", Instant.now().minusSeconds(60))
        // The number of streams open before the monitor starts is the baseline for the monitor's
        // own connection.
        val streams = stub.streamCount()
        val monitor = Robolectric.buildService(OrderMonitorService::class.java).create().startCommand(0, 1)
        try {
            awaitMain("sound for pending NEW orders") { players.lastOrNull()?.state == ShadowMediaPlayer.State.STARTED }
            awaitMain("order stream connected") { stub.streamCount() > streams }
            newOrder("p4-c02", "Depois")
            awaitMain("monitor alert") { orderAlerts().any { text(it, Notification.EXTRA_TEXT) == "Depois" } }
            assertTrue(orderAlerts().none { text(it, Notification.EXTRA_TEXT) == before.customerName })

            // Turns on auto-accept in the stub's store profile. After that, a new order must leave
            // the last player stopped in END.
            synchronized(stub.state) { stub.store.me = stub.store.me.copy(autoAcceptOrders = true) }
            awaitMain("order stream reconnected") { stub.streamCount() > streams }
            newOrder("p4-c03", "Auto")
            awaitMain("sound stopped under auto-accept") { players.last().state == ShadowMediaPlayer.State.END }
        } finally {
            monitor.destroy()
        }
    }

    @Test
    fun dismissedNotificationIsRememberedAndNotShownAgain() {
        push("type" to "NEW_ORDER", "orderId" to "p5-d01", "storeId" to stub.store.id, "shortId" to "d01")
        awaitMain("notification") { orderAlerts().isNotEmpty() }
        // Sends the notification's delete intent, as swiping it away would.
        orderAlerts().single().deleteIntent.send()
        settle()
        val dismissed = app.getSharedPreferences("order_notifications", Context.MODE_PRIVATE).getStringSet("dismissed_keys", null)
        // Dismissal stores both the order id and the short id, the latter with the prefix short:.
        assertEquals(setOf("p5-d01", "short:d01"), dismissed)
        // Pushing the same order again shows nothing new, so the count stays at one.
        push("type" to "NEW_ORDER", "orderId" to "p5-d01", "storeId" to stub.store.id, "shortId" to "d01")
        settle()
        assertEquals(1, orderAlerts().size)
    }
}
