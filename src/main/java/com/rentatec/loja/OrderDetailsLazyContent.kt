/*
 * Fills an order-details lazy list when invoked with a LazyListScope. It adds fixed rows for
 * header, summary, address, payment and notes, then one card per order item, then an action card,
 * and last an optional customer-tracking card. Every callback and the actionRunning flag come in
 * through the constructor, and the class holds no other state. Rows appear in the order the item
 * calls run.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentatec.loja.data.model.OrderDetails
import com.rentatec.loja.data.model.StoreMe

internal class OrderDetailsLazyContent(
    private val order: OrderDetails,
    private val store: StoreMe?,
    private val actionLabel: String?,
    private val onAccept: () -> Unit,
    private val actionRunning: Boolean,
    private val onReject: () -> Unit,
    private val onReprint: () -> Unit,
    private val onCustomerStatus: (String) -> Unit,
    private val onPrepare: () -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { OrderHeaderSection(order, store) }
        lazyColumn.item { OrderSummarySection(order) }
        lazyColumn.item { OrderAddressSection(order) }
        lazyColumn.item { OrderPaymentSection(order) }
        lazyColumn.item { OrderNotesSection(order) }
        // One card per entry in order.items; no key is given, so rows are identified by position.
        lazyColumn.items(order.items) { item ->
            SmartCard { OrderItemDetails(item) }
        }
        // The value returned by OrderDetailsItem(...) is invoked right away, so its result
        // supplies the card's content.
        lazyColumn.item { SmartCard { OrderDetailsItem(order, store, actionLabel, actionRunning, onAccept, onReject, onReprint, onPrepare, onCustomerStatus)() } }
        // The tracking card shows only when the store is non-null, has enableOrderTracking set,
        // and the order has trackingEnabled. Inside, a null customerOrderStatus is matched as
        // RECEIVED. Each button is disabled while actionRunning is set, and its click lambda is
        // remembered per callback and status.
        if (store?.enableOrderTracking == true && order.trackingEnabled) {
            lazyColumn.item {
                SmartCard {
                    Text("Acompanhamento do cliente", fontWeight = FontWeight.Bold)
                    Text(customerStatusLabel(order.customerOrderStatus), color = TextMuted)
                    Spacer(Modifier.height(10.dp))
                    // Only the current status and the statuses reachable from it are offered
                    customerStatusOptions(order.fulfillmentType)
                        .filter { status -> status == (order.customerOrderStatus ?: "RECEIVED") || customerStatusNextOptions(order.fulfillmentType, order.customerOrderStatus).contains(status) }
                        .forEach { status ->
                        OutlinedAction(customerStatusLabel(status), Icons.Default.Timeline, enabled = !actionRunning, onClick = remember(onCustomerStatus, status) { { onCustomerStatus(status) } })
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
        }
    }
}
