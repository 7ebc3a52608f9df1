/*
 * Draws the details of the order selected in OrdersViewModel, along with the card sections built
 * from it. The screen reads vm.selected and shows its error or a spinner until data arrives. It
 * then passes the order, the store settings and the action callbacks to OrderDetailsLazyContent,
 * which lays out the list. Each section is a stateless composable over OrderDetails that hides
 * itself or falls back to plain text when fields are missing. Actions go to the view model by
 * order id, and the per-order action label marks one in progress.
 */
package com.rentatec.loja

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

import com.rentatec.loja.data.model.OrderDetails
import com.rentatec.loja.data.model.OrderItem
import com.rentatec.loja.data.model.StoreMe
import com.rentatec.loja.ui.OrdersViewModel

/**
 * The order chosen in the orders tab, with its actions; back (or the arrow) returns to the list.
 */
@Composable
internal fun OrderDetailsScreen(vm: OrdersViewModel) {
    val context = LocalContext.current
    // OrdersScreen keeps this screen up while selected is loading, holds data or holds an error,
    // so returning to the list depends on closeDetails changing that.
    val selected = vm.selected.value
    val order = selected.data
    // Composed after MainShell's handler, so it takes back presses while details are open, and
    // back closes the order instead of changing tabs.
    BackHandler { vm.closeDetails() }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.closeDetails() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar", tint = TextMain) }
            Text("Detalhes do pedido", color = TextMain, fontWeight = FontWeight.Bold)
        }
        (vm.actionError.value ?: selected.error)?.let { Text(it, color = Danger) }
        // With no order and no loading, only the header row and any error remain.
        if (order == null) {
            if (selected.loading) CircularProgressIndicator(Modifier.padding(16.dp).align(Alignment.CenterHorizontally), color = Orange)
        } else {
            // A non-null label is shown on the buttons, and its presence is also passed to the
            // content builder as a flag.
            val actionLabel = vm.orderActionLabels[order.id]
            // The callbacks capture order.id; only accept also takes the context.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = OrderDetailsLazyContent(
                    order,
                    vm.store.value.data,
                    actionLabel,
                    { vm.accept(order.id, context) },
                    actionLabel != null,
                    { vm.reject(order.id) },
                    { vm.reprint(order.id) },
                    { vm.updateCustomerStatus(order.id, it) },
                    { vm.markPrinting(order.id) },
                )
            )
        }
    }
}

@Composable
internal fun OrderHeaderSection(order: OrderDetails, store: StoreMe?) {
    // Status text checks run in order, so a cancellation always wins; for example, status "NEW"
    // with rejectedAt set shows "Cancelado".
    SmartCard {
        Text("Pedido #${order.shortId ?: order.id}", color = TextMain, fontWeight = FontWeight.Bold)
        Text(
            when {
                order.status == "CANCELLED" || order.rejectedAt != null -> "Cancelado"
                // This applies only when the store is loaded with auto-accept off; with store
                // still null it falls through to the customer status label.
                order.status == "NEW" && store?.autoAcceptOrders == false -> "Aguardando aceite"
                else -> customerStatusLabel(order.customerOrderStatus)
            },
            color = Orange
        )
        order.createdAt?.let { Text(it, color = TextMuted) }
    }
}

@Composable
internal fun OrderSummarySection(order: OrderDetails) {
    SmartCard {
        Text("Cliente", color = TextMain, fontWeight = FontWeight.Bold)
        Text(order.customerName.orEmpty(), color = TextSoft)
        order.customerPhone?.let { Text(it, color = TextSoft) }
        // Any value other than DELIVERY, in any letter case, including null, shows pickup.
        Text(if (order.fulfillmentType.equals("DELIVERY", ignoreCase = true)) "Entrega" else "Retirada", color = TextMuted)
    }
}

@Composable
internal fun OrderAddressSection(order: OrderDetails) {
    // No card is drawn without a street line; a blank line counts as missing.
    if (order.addressLine.isNullOrBlank()) return
    SmartCard {
        Text("Endereco", color = TextMain, fontWeight = FontWeight.Bold)
        // listOfNotNull drops null parts, so addressLine "Rua A" with a null number shows just
        // "Rua A".
        Text(listOfNotNull(order.addressLine, order.addressNumber).joinToString(", "), color = TextSoft)
        Text(listOfNotNull(order.addressNeighborhood, order.addressCity).joinToString(" - "), color = TextSoft)
        order.addressReference?.let { Text("Referencia: $it", color = TextMuted) }
    }
}

@Composable
internal fun OrderPaymentSection(order: OrderDetails) {
    SmartCard {
        Text("Pagamento", color = TextMain, fontWeight = FontWeight.Bold)
        // Upper-casing lets "pix" match too; an unknown method is printed as it is, and a null one
        // as empty text.
        Text(
            when (order.paymentMethod?.uppercase()) {
                "PIX" -> "Pix"
                "CASH" -> "Dinheiro"
                "CARD" -> "Cartao"
                else -> order.paymentMethod.orEmpty()
            },
            color = TextSoft
        )
        order.paidStatus?.let { Text(it, color = TextMuted) }
    }
}

@Composable
internal fun OrderNotesSection(order: OrderDetails) {
    // Blank notes count as none, so no empty card is drawn.
    if (order.notes.isNullOrBlank()) return
    SmartCard {
        Text("Observacoes", color = TextMain, fontWeight = FontWeight.Bold)
        Text(order.notes, color = TextSoft)
    }
}

@Composable
internal fun ColumnScope.OrderItemDetails(item: OrderItem) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("${item.quantity}x ${item.name}", color = TextMain, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // The unit price is in currency units, so price × quantity × 100 is rounded to whole cents
        // before money(); for example, 12.5 × 2 gives 2500. The rounding absorbs floating-point
        // error.
        Text(money((item.unitPrice * item.quantity * 100).roundToInt()), color = TextMain)
    }
    item.options.forEach { Text("${it.groupName}: ${it.itemName}", color = TextSoft) }
    item.comboItems.forEach { Text("${it.quantity}x ${it.name}", color = TextSoft) }
    item.notes?.takeIf { it.isNotBlank() }?.let { Text("Obs: $it", color = TextMuted) }
}

@Composable
internal fun RowScope.AcceptButtonContent(actionLabel: String?) {
    // Only the accepting label replaces the text; any other pending label, such as a reject in
    // progress, leaves "Aceitar".
    Text(if (actionLabel == "Aceitando...") actionLabel else "Aceitar", maxLines = 1)
}

@Composable
internal fun RowScope.RejectButtonContent(actionLabel: String?) {
    // Only the rejecting label replaces the text; any other pending label leaves "Recusar".
    Text(if (actionLabel == "Recusando...") actionLabel else "Recusar", maxLines = 1)
}
