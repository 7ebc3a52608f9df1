/*
 * Builds the orders tab: status chips with per-status counts, a refresh button, and the list of
 * orders whose computed status matches the chosen one. When an order is selected, its details
 * replace all of this. On entering, the screen loads orders for the initial status; while it is
 * composed, it binds the context for sounds and starts the realtime stream, with
 * OrdersRealtimeDisposable run when it leaves. Counts and filtering both use vm.filterForOrder, so
 * each order falls under exactly one chip.
 */
package com.rentatec.loja

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

import com.rentatec.loja.data.model.OrderSummary
import com.rentatec.loja.ui.OrdersViewModel

/**
 * The status tabs as (key, label); the keys are the ones OrdersViewModel files an order under.
 */
private val OrderStatusTabs = listOf(
    "NEW" to "Novos",
    "ACCEPTED" to "Aceitos",
    "PREPARING" to "Em preparo",
    "READY_FOR_PICKUP" to "Prontos",
    "OUT_FOR_DELIVERY" to "Em entrega",
    "FINISHED" to "Finalizados",
    "CANCELLED" to "Cancelados",
)

/**
 * Orders tab: status chips with counts over the list of the chosen status, kept current by the
 * realtime stream while shown; a chosen order opens its details in place of the list.
 */
@Composable
internal fun OrdersScreen(vm: OrdersViewModel, initialStatus: String) {
    val context = LocalContext.current
    // Runs again when initialStatus changes; MainShell also recreates this screen on each new
    // orders signal.
    LaunchedEffect(initialStatus) { vm.refresh(initialStatus) }
    // Keyed on vm, so the setup runs once per entry into composition, and leaving the orders tab
    // disposes it.
    DisposableEffect(vm) {
        vm.bindPersistentSoundContext(context)
        vm.startRealtime()
        OrdersRealtimeDisposable(vm)
    }
    val selected = vm.selected.value
    // Any one of these shows details, including an error with no data, which shows the error
    // there.
    if (selected.loading || selected.data != null || selected.error != null) {
        OrderDetailsScreen(vm)
        return
    }
    val orders = vm.orders.value
    val all = orders.data ?: emptyList()
    // An order's chip comes from both its status and its customer status, not the raw status
    // alone.
    val tabOf = { order: OrderSummary -> vm.filterForOrder(order.status, order.customerOrderStatus) }
    // Statuses with no orders have no entry. For example, if tabOf gives "NEW" for two orders and
    // "ACCEPTED" for one, the map is {NEW=2, ACCEPTED=1}.
    val statusCounts = all.groupingBy(tabOf).eachCount()
    val shown = all.filter { tabOf(it) == vm.status.value }
    // Both helpers are rebuilt on every composition from the current lists and counts.
    val chipItem = OrdersStatusChipItem(OrderStatusTabs, vm, statusCounts)
    val rowItem = OrdersRowItem(shown, vm)
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(OrderStatusTabs.size) { chipItem(this, it) }
            }
            IconButton(onClick = { vm.refresh() }) { Icon(Icons.Default.Refresh, contentDescription = "Atualizar", tint = TextSoft) }
        }
        if (orders.loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Orange)
        (vm.actionError.value ?: orders.error)?.let { Text(it, color = Danger) }
        // Hidden while loading, so the empty message does not flash before data arrives.
        if (shown.isEmpty() && !orders.loading) Text("Nenhum pedido", color = TextMuted, modifier = Modifier.padding(vertical = 12.dp))
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Rows are keyed by order id, so a row keeps its identity as realtime updates reorder
            // the list.
            items(shown.size, key = OrdersItemKey(OrderIdKey, shown), contentType = OrdersItemContentType(OrdersContentTypeNone, shown)) { rowItem(this, it) }
        }
    }
}

/**
 * Draws one list row whose whole card is clickable. The total is in currency units and is rounded
 * to cents for money(), and a pending action label shows in orange below.
 */
@Composable
internal fun OrderRow(order: OrderSummary, actionLabel: String?, onClick: () -> Unit) {
    SmartCard {
        Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("#${order.shortId ?: order.id}", color = TextMain, fontWeight = FontWeight.Bold)
                Text(money((order.total * 100).roundToInt()), color = TextMain, fontWeight = FontWeight.Bold)
            }
            Text(order.customerName.orEmpty(), color = TextSoft)
            Text(
                (if (order.fulfillmentType.equals("DELIVERY", ignoreCase = true)) "Entrega" else "Retirada") + " - " + customerStatusLabel(order.customerOrderStatus),
                color = TextMuted
            )
            actionLabel?.let { Text(it, color = Orange, fontWeight = FontWeight.SemiBold) }
        }
    }
}
