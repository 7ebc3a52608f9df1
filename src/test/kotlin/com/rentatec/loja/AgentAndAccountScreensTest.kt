/*
 * Robolectric Compose tests that drive the print agent, token, table, news, support, robot,
 * billing and logout screens against the stub backend, then check both the UI and the stub's
 * recorded state. Every test opens the activity with TestBackend.launch().use, so the activity is
 * closed when the block ends. After each test, putBackSeed restores the seed data. The private
 * helpers wrap rule.waitUntil with a 10 second limit and scroll a target into view before clicking
 * it. Robolectric does not run work posted to the main looper until it is told to, so waits that
 * depend on such work call idle() on every poll.
 */
package com.rentatec.loja

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rentatec.loja.data.ApiClient
import com.rentatec.loja.data.DeviceConfigStore
import com.rentatec.loja.data.SessionStore
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.printagent.service.PollingForegroundService
import com.rentatec.loja.stubs.PrinterStub
import com.rentatec.loja.ui.MoreViewModel
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException

/** Print agent, tokens, tables, news, support, WhatsApp robot, billing and logout from the "Mais" tab. */
@RunWith(RobolectricTestRunner::class)
class AgentAndAccountScreensTest {
    /**
     * An empty rule launches no activity of its own; TestBackend.launch starts it, and the rule is
     * only used to find and act on nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val stub = TestBackend.stub
    /**
     * Matches any vertically scrollable container; show uses it as the thing to scroll.
     */
    private val page = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    @After fun putBackSeed() = stub.reset()

    /**
     * If the condition is still false after 10 seconds, waitUntil throws and the test fails.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000, condition)
    /**
     * Runs everything queued on the paused main looper, so posted state updates land before a
     * condition is checked.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun see(matcher: SemanticsMatcher) = waitFor { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun see(text: String) = see(hasText(text, substring = true))
    private fun gone(matcher: SemanticsMatcher) = waitFor { rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }
    /**
     * Scrolling throws while there is no scrollable page or no match yet, so runCatching turns
     * that into a retry. A node that already exists outside any scrollable page also ends the
     * wait.
     */
    private fun show(node: SemanticsMatcher) = waitFor {
        runCatching { rule.onNode(page).performScrollToNode(node) }.isSuccess || rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Waits for an enabled match and then clicks the first clickable one. The scroll failure is
     * ignored for nodes that are not inside a scroll container.
     */
    private fun tap(text: String) {
        show(hasText(text) and isEnabled())
        rule.onAllNodes(hasText(text) and hasClickAction() and isEnabled()).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }
    /**
     * The field is found through its label text and must be clickable. Its whole content is
     * replaced rather than appended to.
     */
    private fun type(label: String, value: String) {
        show(hasText(label))
        rule.onNode(hasText(label) and hasClickAction()).apply { runCatching { performScrollTo() } }.performTextReplacement(value)
    }
    /**
     * In the token test the row just created is the last one that has this button, so onLast
     * targets it.
     */
    private fun last(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performScrollTo().performClick()
    private fun back() = rule.onNode(hasText("Voltar") and hasClickAction()).performClick()
    /**
     * Seeing "Voltar" is the sign that the chosen sub-screen has opened.
     */
    private fun open(entry: String) {
        rule.openTab("Mais")
        tap(entry)
        see("Voltar")
    }

    /** The store's agent mode shown, then this device's printer config loaded: it replaces the printer draft when it arrives. */
    private fun agentScreenLoaded(scenario: ActivityScenario<MainActivity>) {
        // The selected store-level option shows that the store's agent mode has loaded.
        see(hasText("Usar agente Windows") and isSelected())
        waitFor {
            // Without this, the view model's state would never change between polls under the
            // paused looper.
            idle()
            var loaded = false
            // The check passes once a config is present and no load is running.
            scenario.onActivity { loaded = ViewModelProvider(it)[MoreViewModel::class.java].localPrinterConfig.value.run { data != null && !loading } }
            loaded
        }
    }

    @Test
    fun androidDeviceWithTcpPrinterValidatesTokenPrintsTestAndBecomesActive() {
        // A fake printer with a host and port that records the jobs it receives; the finally block
        // stops it even when an assertion fails.
        val printer = PrinterStub.start()
        // The embedded agent runs only while the store is open: the seed's store is open all day, every day.
        try {
            TestBackend.launch().use {
                open("Agente de impressao")
                agentScreenLoaded(it)
                tap("Usar agente Android neste aparelho")
                tap("Rede / TCP")
                type("IP da impressora", printer.host)
                type("Porta", printer.port.toString())
                // Uses the first seeded agent's token, which the stub accepts as valid.
                type("Token do agente", stub.store.agents.first().token!!)
                tap("Validar token")
                see("Token validado com sucesso.")
                tap("Testar impressao")
                // The test print must reach the fake printer over TCP before the success message
                // is checked.
                assertTrue(printer.awaitPrints(1))
                see("Teste enviado para a impressora.")
                tap("Salvar")
                // The same device ID the app stores, so the stub's active Android device can be
                // compared with it.
                val deviceId = runBlocking { DeviceConfigStore(app).getOrCreateDeviceId() }
                rule.stubUntil { stub.store.printAgentConfig.mode == "ANDROID_DEVICE" && stub.store.printAgentConfig.activeAndroidDeviceId == deviceId }
                // Saving Android-device mode must also start the polling foreground service;
                // Robolectric records started services on the application shadow.
                waitFor {
                    idle()
                    shadowOf(app).allStartedServices.any { it.component?.className == PollingForegroundService::class.java.name }
                }
            }
        } finally {
            printer.stop()
        }
    }

    @Test
    fun bondedBluetoothPrinterIsListedAndChosen() {
        // The permission is granted up front so that listing bonded devices is not refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // A fake device with a name, registered as the adapter's only bonded device.
        val device = adapter.getRemoteDevice("00:11:22:33:AA:BB")
        shadowOf(device).setName("Impressora BT")
        shadowOf(adapter).setBondedDevices(setOf(device))
        TestBackend.launch().use {
            open("Agente de impressao")
            agentScreenLoaded(it)
            tap("Usar agente Android neste aparelho")
            tap("Bluetooth")
            tap("Listar impressoras pareadas")
            tap("Impressora BT")
            // The list entry that carries both the address and the name must be the selected one.
            see(hasText("00:11:22:33:AA:BB") and hasText("Impressora BT") and isSelected())
            // The Bluetooth option must now show the chosen printer's name while selected.
            see(hasText("Bluetooth") and hasText("Impressora BT") and isSelected())
        }
    }

    @Test
    fun agentIsCreatedRotatedSwitchedOffAndDeleted() = TestBackend.launch().use {
        open("Tokens da loja")
        see("Cozinha")
        type("Nome do agente", "Caixa")
        tap("Criar agente")
        // The agent exists only once the stub has recorded it; its token is then read from the
        // stub, not from the UI.
        rule.stubUntil { stub.store.agents.any { it.name == "Caixa" } }
        val created = stub.store.agents.first { it.name == "Caixa" }
        // The new token is shown once in a dialog, and OK must dismiss it completely.
        see(created.token!!)
        rule.onNode(hasText("OK")).performClick()
        gone(hasText(created.token!!, substring = true))
        show(hasText("Caixa"))
        last("Gerar novo token")
        // Rotation is confirmed when the stub holds a token different from the one issued at
        // creation.
        rule.stubUntil { stub.store.agents.first { it.id == created.id }.token != created.token }
        val rotated = stub.store.agents.first { it.id == created.id }.token!!
        see(rotated)
        rule.onNode(hasText("OK")).performClick()
        gone(hasText(rotated, substring = true))
        // The last switch on the screen belongs to the new agent, and clicking it turns that agent
        // off on the stub.
        rule.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        rule.stubUntil { !stub.store.agents.first { it.id == created.id }.isActive }
        // Delete takes effect at once; no confirmation dialog is answered here.
        last("Excluir")
        rule.stubUntil { stub.store.agents.none { it.id == created.id } }
        gone(hasText("Caixa"))
    }

    @Test
    fun tablesAndNewsAreListedAndSupportOpensItsLink() = TestBackend.launch().use {
        open("Mesas / Salao")
        see("Mesa 1")
        see("Ocupada")
        see("Mesa 2")
        back()
        open("Novidades")
        see("Novo painel")
        see("Manutencao")
        // Opening the news screen must mark the news as seen on the stub.
        rule.stubUntil { stub.store.newsSeenAt != null }
        back()
        open("Central de atendimento")
        tap("Atendimento 1")
        // nextStartedActivity pops the intent that the tap started, and its data must be the
        // support contact link.
        assertEquals("https://wa.me/5500000000001", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun robotIsEnabledShowsItsQrAndDisconnects() = TestBackend.launch().use {
        open("Robo WhatsApp")
        see("Status: DISCONNECTED") // loaded: a toggle before the first load ends would be overwritten by it
        // The robot screen has only one switch, which enables the robot.
        rule.onNode(isToggleable()).performClick()
        rule.stubUntil { stub.store.bot.enabled == true }
        tap("Conectar (QR Code)")
        // Connecting must show the QR image and the waiting status.
        see(hasContentDescription("QR Code"))
        see("Status: WAITING_QR")
        tap("Desconectar")
        rule.stubUntil { stub.store.bot.status == "DISCONNECTED" }
        see("Status: DISCONNECTED")
        gone(hasContentDescription("QR Code"))
    }

    @Test
    fun billingChargeShowsPixCodeAndTurnsPaidByPolling() = TestBackend.launch().use {
        open("Financeiro")
        see("Situacao: PENDING")
        tap("Gerar Pix")
        // Waits until the stub has issued a copy-and-paste code, then expects that same text on
        // screen.
        rule.stubUntil { stub.store.billing.invoice?.copiaECola != null }
        see(stub.store.billing.invoice!!.copiaECola!!)
        see(hasContentDescription("QR Code Pix"))
        // The stub's store is changed under the stub.state lock, the lock the until helpers also
        // take while reading it.
        synchronized(stub.state) {
            stub.store.billing = stub.store.billing.let { it.copy(status = "PAID", invoice = it.invoice!!.copy(status = "PAID")) }
        }
        // Moves the main looper's clock six seconds ahead, so delayed polling work due by then
        // runs and fetches the paid status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitFor { idle(); rule.onAllNodes(hasText("Situacao: Pago")).fetchSemanticsNodes().isNotEmpty() }
        gone(hasText("Gerar novo Pix"))
    }

    @Test
    fun logoutShowsLoginAndTheStubRefusesTheNextCall() = TestBackend.launch().use {
        val session = SessionStore(app)
        // The session token is read before logout so the test can check afterwards that the stub
        // dropped it.
        val token = runBlocking { session.state.first().token!! }
        rule.openTab("Mais")
        tap("Sair")
        see("Entrar na loja")
        assertFalse(synchronized(stub.state) { token in stub.state.sessions })
        // A repository built outside the UI, on the same session store, calls the stub directly
        // and must be refused.
        val refused = runCatching { runBlocking { StoreRepository(ApiClient(session).service, session, DeviceConfigStore(app)).getStore() } }
        // If the call had succeeded, casting the null exception would fail the test.
        assertEquals(401, (refused.exceptionOrNull() as HttpException).code())
    }
}
