/*
 * Renders the footer of an order's details: the bold order total, a spinner row while an action
 * label is set, and one row of action buttons picked from the store settings and the order state.
 * The class holds the order, the optional store and the callbacks, and calling the instance as a
 * composable draws everything. Orders that need manual acceptance get accept and reject buttons.
 * Other orders get reprint plus either the next customer-status step or a ready button. Every
 * button is disabled while actionRunning is true.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.rentatec.loja.data.model.OrderDetails
import com.rentatec.loja.data.model.StoreMe
import kotlin.math.roundToInt

internal class OrderDetailsItem(
    private val order: OrderDetails,
    private val store: StoreMe?,
    private val actionLabel: String?,
    private val actionRunning: Boolean,
    private val onAccept: () -> Unit,
    private val onReject: () -> Unit,
    private val onReprint: () -> Unit,
    private val onPrepare: () -> Unit,
    private val onCustomerStatus: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // money takes whole cents, so a total of 12.5 becomes 1250, rounded to the nearest cent.
        Text("Total ${money((order.total * 100).roundToInt())}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        // Tracking needs both the store flag and the order's own flag, and a null store counts as
        // off.
        val trackingEnabled = (store?.enableOrderTracking == true) && order.trackingEnabled
        val nextAction = nextCustomerAction(order)
        // Accept/reject appears only when a store is known, it does not auto-accept, and the
        // status is exactly "NEW". A null store always falls to the else branch.
        val requiresAcceptance = store != null && !store.autoAcceptOrders && order.status == "NEW"
        // The spinner depends only on actionLabel being non-null, not on actionRunning.
        if (actionLabel != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Orange)
                Text(actionLabel, color = TextSoft, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(10.dp))
        }
        if (requiresAcceptance) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // weight(1f) on both buttons splits the row width evenly between them.
                Button(onAccept, enabled = !actionRunning, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Green)) {
                    AcceptButtonContent(actionLabel)
                }
                OutlinedButton(onReject, enabled = !actionRunning, modifier = Modifier.weight(1f)) {
                    RejectButtonContent(actionLabel)
                }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onReprint, enabled = !actionRunning, modifier = Modifier.weight(1f)) { Text("Reimprimir") }
                // The button sends the step's status string, not its label, to onCustomerStatus.
                if (trackingEnabled && nextAction != null) {
                    Button(
                        onClick = { onCustomerStatus(nextAction.status) },
                        enabled = !actionRunning,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Green),
                    ) { Text(nextAction.label, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                } else if (!trackingEnabled && (store == null || store.autoAcceptOrders)) {
                    // Shown only when tracking is off and the store is null or auto-accepts. With
                    // tracking on but no next step, reprint stands alone in the row.
                    Button(onPrepare, enabled = !actionRunning, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Green)) { Text("Pedido pronto") }
                }
            }
        }
    }

}
