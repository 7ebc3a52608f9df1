/*
 * Drives MenuViewModel and MoreViewModel, built by ViewModelFactory over a logged-in
 * StoreRepository, against the shared in-process stub backend. It checks that refusals and
 * failures leave the stub's data and the saved local printer config unchanged. Each test starts a
 * ViewModel action, waits with awaitMain until a state flow shows a result, then asserts on that
 * flow and on the stub's or the repository's state. putBackTheSeed restores the stub's stores
 * after each test, so changed rows do not leak into later tests.
 */
package com.rentatec.loja.ui

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import com.rentatec.loja.TestBackend
import com.rentatec.loja.TestBackend.awaitMain
import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.data.model.Category
import com.rentatec.loja.stubs.PrinterStub
import com.rentatec.loja.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules and error paths the Menu and More ViewModels rest on, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every test class in this JVM shares this stub, so any row a test changes stays changed until
     * reset() runs in putBackTheSeed.
     */
    private val stub = StubBackend.shared()
    private lateinit var repo: StoreRepository
    private lateinit var factory: ViewModelFactory

    @Before
    fun login() {
        repo = TestBackend.loggedInRepository(context)
        factory = ViewModelFactory(repo)
        // The device store outlives each test in this JVM: start from an untested, unvalidated printer.
        runBlocking { repo.saveLocalPrinterConfig(LocalPrinterConfig()) }
    }

    @After
    fun putBackTheSeed() {
        // Reloads the stores from the seed file but keeps the session map, so logins made earlier
        // remain known to the stub.
        stub.reset()
        // Compose applies the ViewModels' state writes from a main-looper task; run it before Robolectric clears
        // the looper, or Compose's dispatcher stays waiting for it and later Compose tests never get idle.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun deletingAnActiveCategoryIsRefused() {
        val menu = factory.create(MenuViewModel::class.java)
        menu.deleteCategory(Category("cat-3", "Sobremesas", active = true))
        // The stub's delete route refuses only when products are linked to the category, and it
        // answers with a different 409 text. So this exact message cannot come from the stub.
        awaitMain("menu message") { menu.message.value != null }
        assertEquals("Desative a categoria antes de apagar.", menu.message.value)
        // The seeded category must still be in the stub's store, which shows the refusal stopped
        // the delete.
        assertTrue(stub.store.categories.any { it.id == "cat-3" })
    }

    @Test
    fun savingAnAreaWithAnothersSortOrderSwapsThem() {
        val more = factory.create(MoreViewModel::class.java)
        more.refreshDeliveryAreas()
        awaitMain("delivery areas") { more.deliveryAreas.value.data != null }
        val areas = more.deliveryAreas.value.data!!
        val first = areas.first { it.id == "area-1" }
        val second = areas.first { it.id == "area-2" }
        // The stub's PATCH rewrites only the area it is sent. So area-2 can end with area-1's old
        // order only if the ViewModel sends that second update itself. For example, orders 1 and 2
        // must end as 2 and 1.
        more.saveDeliveryAreaWithOrderSwap(first.copy(sortOrder = second.sortOrder), areas)
        // Reads the stub's rows only after feedback is set and the area list has stopped loading.
        awaitMain("area saved") { more.feedback.value != null && !more.deliveryAreas.value.loading }
        val saved = stub.store.deliveryAreas.associate { it.id to it.sortOrder }
        assertEquals(second.sortOrder, saved["area-1"])
        assertEquals(first.sortOrder, saved["area-2"])
    }

    @Test
    fun aPrinterTestWithThePrinterDownFailsAndLeavesTheConfigUntested() {
        // Binds a free loopback port and closes it at once, so nothing listens on that host and
        // port.
        val printer = PrinterStub.start().also { it.stop() }
        val more = factory.create(MoreViewModel::class.java)
        more.testPrinter(context, LocalPrinterConfig(mode = "TCP", tcpHost = printer.host, tcpPort = printer.port))
        // A closed port may drop the connection instead of refusing it: two 5 s connect timeouts and a pause.
        awaitMain("printer test error", 30_000) { more.printerTest.value.error != null }
        // Checks both the ViewModel's copy and the stored config. A null config or a null flag
        // counts as not passed, because the comparison is with true.
        assertFalse(more.localPrinterConfig.value.data?.testPassed == true)
        assertFalse(runBlocking { repo.localPrinterConfig() }?.testPassed == true)
    }

    @Test
    fun aWrongAgentTokenLeavesTheConfigNotValidated() {
        val more = factory.create(MoreViewModel::class.java)
        // No active agent in the stub holds this token, so every agent-token route of the stub
        // answers 401 for it.
        more.testAgentToken(LocalPrinterConfig(agentToken = "wrong-token"))
        awaitMain("token test error") { more.agentTokenTest.value.error != null }
        assertFalse(more.localPrinterConfig.value.data?.agentTokenValidated == true)
        assertFalse(runBlocking { repo.localPrinterConfig() }?.agentTokenValidated == true)
        assertNotNull(more.agentTokenTest.value.error)
    }
}
