/*
 * Drives the running app through Compose semantics against the shared stub backend. Each test
 * launches MainActivity through TestBackend, acts with the see, show and tap helpers, and checks
 * the result on the stub's store as well as on screen. Reads of the stub go through its state
 * lock, and stubUntil idles the main looper so the app can act on each reply. The stub is reset
 * after every test, so added orders and changed store hours never reach the next test.
 * CustomerStatusTest checks nextCustomerAction on its own, with no UI.
 */
package com.rentatec.loja

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.rentatec.loja.data.model.OrderDetails
import com.rentatec.loja.data.model.OrderItem
import com.rentatec.loja.stubs.StubOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dashboard, the orders tab, order details with their actions, realtime orders. */
@RunWith(RobolectricTestRunner::class)
class OrdersScreensTest {
    /**
     * An empty rule creates no activity itself. It attaches to the one that TestBackend.launch
     * starts, so each test owns its launch and closes it with use.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = TestBackend.stub
    /**
     * Vertical scroll containers are the default list that show and tap scroll through. The chips
     * matcher below finds the horizontal row of status filters.
     */
    private val page = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
    private val chips = SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)

    @After fun putBackSeed() = stub.reset()

    /**
     * Polls for up to 10 seconds until at least one node matches, without asserting which one.
     */
    private fun see(matcher: SemanticsMatcher) = rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun see(text: String) = see(hasText(text))
    /**
     * Counts NEW orders straight from the stub under its state lock, so expected labels follow the
     * seed and any order a test adds.
     */
    private fun newCount() = synchronized(stub.state) { stub.store.orders.count { it.status == "NEW" } }
    /**
     * Retries the scroll until it succeeds. While the screen or the list is still loading,
     * performScrollToNode throws, and runCatching turns that into another poll.
     */
    private fun show(node: SemanticsMatcher, list: SemanticsMatcher = page) =
        rule.waitUntil(10_000) { runCatching { rule.onNode(list).performScrollToNode(node) }.isSuccess }
    private fun show(text: String, list: SemanticsMatcher = page) = show(hasText(text), list)
    /**
     * First scrolls to an enabled node, then clicks the first enabled, clickable node with that
     * text anywhere on screen, so a label shown twice still gets only one click.
     */
    private fun tap(text: String, list: SemanticsMatcher = page) {
        show(hasText(text) and isEnabled(), list)
        rule.onAllNodes(hasText(text) and hasClickAction() and isEnabled()).onFirst().performClick()
    }

    @Test
    fun dashboardShowsTodayAndClosesAndReopensTheStore() = TestBackend.launch().use {
        show("Pedidos novos")
        // Both matchers apply to one node, so the count must be in the same merged node as the
        // label.
        see(hasText("Pedidos novos") and hasText("${newCount()}"))
        tap("Fechar hoje")
        // The condition is checked on the stub, not on screen, so it proves the request reached
        // the backend.
        rule.stubUntil { stub.store.hours.isTemporarilyClosedToday == true }
        see("Reabrir hoje")
        tap("Reabrir hoje")
        rule.stubUntil { stub.store.hours.isTemporarilyClosedToday == false }
        see("Fechar hoje")
    }

    @Test
    fun ordersTabListsNewOrdersAndAnotherStatus() = TestBackend.launch().use {
        rule.openTab("Pedidos")
        see("Novos (${newCount()})")
        show("Ana Souza")
        show("Bruno Lima")
        // The chip is looked up in the horizontal row. The seed has one order in this status, and
        // after filtering, the NEW orders' customers leave the list.
        tap("Em preparo (1)", chips)
        show("Carla Dias")
        rule.onNodeWithText("Ana Souza").assertDoesNotExist()
    }

    @Test
    fun openAcceptAdvanceReprintAndRejectOrders() = TestBackend.launch().use {
        val item = OrderItem("oi-t", name = "Pizza Teste", quantity = 2, unitPrice = 19.99)
        // This order takes the accept path. The second order, with default fields, is refused
        // further down.
        val accepted = stub.addOrder(StubOrder("ord-t-1", customerName = "Cliente Aceite", fulfillmentType = "DELIVERY", trackingEnabled = true, total = 39.98, items = listOf(item)))
        stub.addOrder(StubOrder("ord-t-2", customerName = "Cliente Recusa", total = 10.0))
        // Counts the print jobs the stub holds for the accepted order: accepting queues one, and
        // each reprint adds another.
        fun jobs() = stub.store.printJobs.count { it.orderId == accepted.id }
        rule.openTab("Pedidos")
        tap("Cliente Aceite")
        show("2x Pizza Teste")
        // 3998 is the 39.98 total of two items at 19.99, expressed in cents.
        show("Total ${money(3998)}")
        tap("Aceitar")
        // Accepting moves the order to PRINTING, sets the customer status to RECEIVED and queues
        // exactly one print job.
        rule.stubUntil { accepted.status == "PRINTING" && accepted.customerOrderStatus == "RECEIVED" && jobs() == 1 }
        // Each action reopens the order when it is done: its buttons are enabled again.
        show(hasText("Reimprimir") and isEnabled())
        tap("Em preparo")
        rule.stubUntil { accepted.customerOrderStatus == "PREPARING" }
        show(hasText("Reimprimir") and isEnabled())
        tap("Reimprimir")
        rule.stubUntil { jobs() == 2 }
        show(hasText("Reimprimir") and isEnabled())
        rule.onNodeWithContentDescription("Voltar").performClick()
        tap("Cliente Recusa")
        tap("Recusar")
        rule.stubUntil { stub.order("ord-t-2").status == "CANCELLED" }
        // The refused order has left the NEW count, which newCount reads again here.
        see("Novos (${newCount()})")
    }

    @Test
    fun newOrderOnStubAppearsWhileOrdersTabIsOpen() = TestBackend.launch().use {
        rule.openTab("Pedidos")
        show("Ana Souza")
        // Waits until the app has a live connection on the stub before adding the order, so the
        // order can only reach the open list through that stream.
        rule.stubUntil { stub.streamCount() > 0 }
        stub.addOrder(StubOrder("ord-t-3", customerName = "Cliente Ao Vivo", total = 15.0))
        show("Cliente Ao Vivo")
    }

    @Test
    fun refusedActionShowsItsErrorOnTheOrder() = TestBackend.launch().use {
        stub.addOrder(StubOrder("ord-t-4", customerName = "Cliente Sumido", total = 9.0))
        rule.openTab("Pedidos")
        tap("Cliente Sumido")
        show("Aceitar")
        // Removing the order from the stub after its screen is open makes the accept request fail,
        // and the screen reports this as a generic update error.
        synchronized(stub.state) { stub.store.orders.removeAll { it.id == "ord-t-4" } }
        tap("Aceitar")
        see("Nao foi possivel atualizar o pedido. Verifique sua internet e tente novamente.")
    }
}

class CustomerStatusTest {
    @Test
    fun pickupAndDeliveryEachOfferTheirOwnNextStatusAndNoneAfterTheLast() {
        // Builds a PRINTING order with the given fulfilment type and customer status, and returns
        // the status nextCustomerAction offers, or null when it offers none.
        fun next(type: String?, current: String?) = nextCustomerAction(OrderDetails("o", status = "PRINTING", fulfillmentType = type, customerOrderStatus = current))?.status
        // With no type and no status yet, the first step is PREPARING. After PREPARING, pickup and
        // delivery lead to different next steps.
        assertEquals("PREPARING", next(null, null))
        assertEquals("READY_FOR_PICKUP", next("PICKUP", "PREPARING"))
        assertEquals("OUT_FOR_DELIVERY", next("DELIVERY", "PREPARING"))
        assertEquals(null, next("DELIVERY", "DELIVERED"))
        assertEquals(null, next("PICKUP", "CANCELLED"))
    }
}
