/*
 * Builds the home tab from three separate DashboardViewModel states: summary, accepted-order count
 * and store. Each state shows its own error, so one failing load does not hide the others. The
 * screen refreshes once per view model and runs realtime updates only while composed. The store
 * card switches between closing and reopening for today. The menu link card gets a URL only when
 * the store has a non-blank slug.
 */
package com.rentatec.loja

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.rentatec.loja.ui.DashboardViewModel
import com.rentatec.loja.ui.embeddedAgentBaseUrl

/**
 * Home tab: today's summary, accepted orders, the store's open state for today and the menu link.
 */
@Composable
internal fun DashboardScreen(vm: DashboardViewModel, onOpenNewOrders: () -> Unit, onOpenAcceptedOrders: () -> Unit) {
    val context = LocalContext.current
    val summary = vm.summary.value
    val store = vm.store.value
    val acceptedOrders = vm.acceptedOrders.value
    // The public menu lives on the backend's host under the store's slug.
    val menuUrl = store.data?.slug?.takeIf { it.isNotBlank() }?.let { embeddedAgentBaseUrl() + "/" + it }
    // Keyed on vm, so a new view model instance refreshes again while plain recomposition does
    // not.
    LaunchedEffect(vm) { vm.refresh() }
    // Start and stop are paired in one effect, so realtime never outlives the screen. A changed vm
    // disposes the old effect, stopping it, before starting again.
    DisposableEffect(vm) {
        vm.startRealtime()
        onDispose { vm.stopRealtime() }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            SmartCard {
                Text("Hoje", color = TextMain, fontWeight = FontWeight.Bold)
                if (summary.loading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 6.dp), color = Orange)
                summary.error?.let { Text(it, color = Danger) }
                // Missing data shows 0 rather than a blank, so a pending or failed load reads as
                // zero. Only new orders and accepted orders are clickable.
                DashboardStat("Pedidos novos", "${summary.data?.newOrders ?: 0}", onOpenNewOrders)
                DashboardStat("Pedidos hoje", "${summary.data?.ordersToday ?: 0}", null)
                DashboardStat("Faturamento hoje", money(summary.data?.revenueTodayCents ?: 0), null)
            }
        }
        item {
            SmartCard {
                acceptedOrders.error?.let { Text(it, color = Danger) }
                DashboardStat("Pedidos aceitos", "${acceptedOrders.data ?: 0}", onOpenAcceptedOrders)
            }
        }
        item {
            SmartCard {
                store.error?.let { Text(it, color = Danger) }
                // Only an explicit true counts as closed today. With no store data the close
                // button still shows, but the store.data check disables it.
                val closedToday = store.data?.isTemporarilyClosedToday == true
                Text(if (store.data?.isOpenNow == true) "Loja aberta" else "Loja fechada", color = TextMain, fontWeight = FontWeight.Bold)
                if (closedToday) Text("Fechada por hoje", color = TextMuted)
                Spacer(Modifier.height(10.dp))
                if (closedToday) {
                    GreenButton("Reabrir hoje", Icons.Default.LockOpen) { vm.reopenToday() }
                } else {
                    OutlinedAction("Fechar hoje", Icons.Default.Store, enabled = store.data != null, onClick = { vm.closeToday() })
                }
            }
        }
        item { DashboardScreenItemContent(menuUrl, context) }
    }
}

@Composable
private fun DashboardStat(label: String, value: String, onClick: (() -> Unit)?) {
    // The clickable modifier is added only when onClick is given, so stats without an action get
    // no click handling. Because padding comes after it, the padded area is clickable too.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, color = TextSoft)
        Text(value, color = TextMain, fontWeight = FontWeight.Bold)
    }
}
