/*
 * Runs the app's embedded print agent against the shared stub backend and a PrinterStub listening
 * on TCP. setUp logs in, makes this device the store's ANDROID_DEVICE agent and saves a validated
 * TCP printer config. acceptedOrder then adds an order on the stub and accepts it through the
 * repository, which queues the kitchen job the agent should pick up. Tests either trigger a sync
 * pass or run PollingForegroundService themselves, then check the job's status, device and reason
 * on the stub, the bytes the printer received, and the agent's logs. tearDown stops the printer
 * and resets the stub.
 */
package com.rentatec.loja.printagent

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.test.core.app.ApplicationProvider
import com.rentatec.loja.TestBackend
import com.rentatec.loja.data.DeviceConfigStore
import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.data.model.OrderItem
import com.rentatec.loja.data.model.OrderItemOption
import com.rentatec.loja.printagent.data.LocalStateStore
import com.rentatec.loja.printagent.model.LogLevel
import com.rentatec.loja.printagent.service.PollingForegroundService
import com.rentatec.loja.stubs.PrinterStub
import com.rentatec.loja.stubs.StubBackend
import com.rentatec.loja.stubs.StubOrder
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The embedded print agent against the stub backend and the printer stand-in. */
@RunWith(RobolectricTestRunner::class)
class PrintAgentTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val stub = StubBackend.shared()
    /**
     * Each test instance gets a new PrinterStub, which tearDown stops.
     */
    private val printer = PrinterStub.start()
    private val devices = DeviceConfigStore(app)
    private lateinit var repo: StoreRepository
    private lateinit var deviceId: String
    private lateinit var tcp: LocalPrinterConfig

    @Before
    fun setUp() {
        // The agent runs only while the store is open: the seed's store is open all day, every day.
        repo = TestBackend.loggedInRepository(app)
        runBlocking {
            // The device id is created once and kept, so the agent config and the later gate
            // checks refer to the same device.
            deviceId = devices.getOrCreateDeviceId()
            repo.updatePrintAgentConfig("ANDROID_DEVICE", deviceId)
            // Uses the seed's first agent token, already marked as validated.
            tcp = LocalPrinterConfig(mode = "TCP", tcpHost = printer.host, tcpPort = printer.port, agentToken = stub.store.agents.first().token!!, agentTokenValidated = true)
            repo.saveLocalPrinterConfig(tcp)
        }
    }

    @After
    fun tearDown() {
        printer.stop()
        stub.reset()
    }

    /** A new order that the store accepts, as OrdersViewModel does: the kitchen ticket is queued on the stub. */
    private fun acceptedOrder(): String = runBlocking {
        // Eight characters of a random UUID keep ids unique across tests on the shared stub.
        val id = UUID.randomUUID().toString().take(8)
        val items = listOf(
            OrderItem("i-1", name = "Pizza Grande", quantity = 1, unitPrice = 54.9, options = listOf(OrderItemOption("o-1", "Borda", "Catupiry", 800))),
            OrderItem("i-2", name = "Suco", quantity = 2, unitPrice = 12.5),
        )
        // The total of 92.9 is the 87.90 item subtotal plus the 500-cent delivery fee.
        stub.addOrder(StubOrder(id, customerName = "Cliente Agente", fulfillmentType = "DELIVERY", total = 92.9, deliveryFeeCents = 500, items = items))
        repo.acceptOrder(id)
        id
    }

    /**
     * Takes the newest job for the order, since a reprint would add another.
     */
    private fun kitchenJob(orderId: String) = stub.store.printJobs.last { it.orderId == orderId }

    @Test
    fun acceptedOrderIsClaimedPrintedOnTcpAndReportedOnce() = runBlocking {
        val id = acceptedOrder()
        // Runs a single sync pass, which is expected to return true while this device is the
        // active agent with a usable printer.
        assertTrue(repo.triggerEmbeddedPrintSync(app, "accept_order:$id"))

        assertTrue(printer.awaitPrints(1))
        // The order's code and its items' subtotal (54,90 + 8,00 option + 2 x 12,50), not "PEDIDO:" alone and 0.00.
        val ticket = String(printer.prints.first()).lines()
        // The ticket prints the first six characters of the order id as its code.
        assertTrue(ticket.any { it.startsWith("PEDIDO: ${id.take(6)}") })
        assertTrue(ticket.any { it.startsWith("SUBTOTAL:") && it.endsWith(" 87.90") })
        assertEquals("PRINTED", stub.order(id).status)
        assertEquals("PRINTED", kitchenJob(id).status)
        // The job is claimed under this device's id, and the pass also starts
        // PollingForegroundService.
        assertEquals(deviceId, kitchenJob(id).deviceId)
        assertEquals(PollingForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // A second, manual pass after a pause must not print again, because the job is already
        // reported PRINTED.
        Thread.sleep(300)
        val printed = printer.prints.size
        assertTrue(repo.triggerEmbeddedPrintSync(app, "manual"))
        Thread.sleep(300)
        assertEquals(printed, printer.prints.size)
    }

    @Test
    fun printerDownReportsFailureWithReasonAndLogsIt() = runBlocking {
        // Stopping the printer before the order is queued makes the TCP send fail.
        printer.stop()
        val id = acceptedOrder()
        assertTrue(repo.triggerEmbeddedPrintSync(app, "accept_order:$id"))

        // The failure is reported on the job with a non-blank reason and logged as an ERROR that
        // names the order.
        assertEquals("FAILED", kitchenJob(id).status)
        assertTrue(kitchenJob(id).reason.orEmpty().isNotBlank())
        val logs = LocalStateStore(app).logsFlow.first()
        assertTrue(logs.any { it.level == LogLevel.ERROR && it.message.contains(id) })
    }

    @Test
    fun bluetoothPrinterGetsTheTicketFromTheServiceLoop() = runBlocking {
        // Sets up an enabled adapter with one bonded device and a shadow RFCOMM socket for it. The
        // thread below drains the socket's output pipe into received until the pipe closes.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice("00:11:22:33:AA:BB")
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val sink = shadowOf(socket).outputStreamSink
        val received = ByteArrayOutputStream()
        // Reads in 4096-byte chunks. received is guarded by its own lock because the test thread
        // also reads its size.
        thread(isDaemon = true) { runCatching { val buf = ByteArray(4096); while (true) { val n = sink.read(buf); if (n < 0) break; synchronized(received) { received.write(buf, 0, n) } } } }
        // Keeps the same config but switches the printer to Bluetooth at the bonded device's
        // address.
        repo.saveLocalPrinterConfig(tcp.copy(mode = "BLUETOOTH", bluetoothAddress = device.address))
        val id = acceptedOrder()

        // Here the ticket comes from the service's own loop, not from a direct sync pass. The
        // service is built from the intent this call started.
        assertTrue(repo.ensureEmbeddedPrintAgentRunning(app, "test"))
        // create and startCommand run the service as the system would, and the destroy in finally
        // stops its loop even if an assertion fails.
        val service = Robolectric.buildService(PollingForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        try {
            val end = System.currentTimeMillis() + 10_000
            // The report may come before the reader thread has drained the socket's pipe: wait for both.
            while ((kitchenJob(id).status != "PRINTED" || synchronized(received) { received.size() } == 0) && System.currentTimeMillis() < end) Thread.sleep(50)
            assertEquals("PRINTED", kitchenJob(id).status)
            assertTrue(synchronized(received) { received.size() } > 0)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun gateRefusedPrintsNothingAndStopsTheService() = runBlocking {
        val id = acceptedOrder()
        // Tests three gates, each of which refuses the pass: the agent mode is not ANDROID_DEVICE,
        // the agent device is a different one, and the TCP host is empty.
        repo.updatePrintAgentConfig("WINDOWS")
        assertFalse(repo.triggerEmbeddedPrintSync(app, "gate-mode"))
        repo.updatePrintAgentConfig("ANDROID_DEVICE", "another-device")
        assertFalse(repo.triggerEmbeddedPrintSync(app, "gate-device"))
        repo.updatePrintAgentConfig("ANDROID_DEVICE", deviceId)
        repo.saveLocalPrinterConfig(tcp.copy(tcpHost = ""))
        assertFalse(repo.triggerEmbeddedPrintSync(app, "gate-config"))

        // Each refused pass stops PollingForegroundService, so three stops are recorded, the job
        // stays QUEUED and nothing is printed.
        repeat(3) { assertEquals(PollingForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className) }
        assertEquals("QUEUED", kitchenJob(id).status)
        assertEquals(0, printer.prints.size)
    }
}
