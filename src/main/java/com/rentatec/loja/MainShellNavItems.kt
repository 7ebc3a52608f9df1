/*
 * Lays out five navigation entries in a row, each with a key, a Portuguese label, an icon and the
 * current tab value. Every entry's click handler forwards the selection to mainShellSelectTab
 * together with the shared tab, moreScreen and history states.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun RowScope.MainShellNavItems(tab: MutableState<String>, moreScreen: MutableState<String>, history: MutableState<List<String>>) {
    // remember keeps one handler per entry across recompositions, and because it captures the
    // state holders rather than their values, later writes still reach it.
    NavItem("home", "Inicio", Icons.Filled.Home, tab.value, remember { MainShellSelectHome(moreScreen, tab, history) })
    NavItem("orders", "Pedidos", Icons.Filled.ReceiptLong, tab.value, remember { MainShellSelectOrders(moreScreen, tab, history) })
    NavItem("menu", "Cardapio", Icons.Filled.RestaurantMenu, tab.value, remember { MainShellSelectMenu(moreScreen, tab, history) })
    NavItem("hours", "Horarios", Icons.Filled.Schedule, tab.value, remember { MainShellSelectHours(moreScreen, tab, history) })
    NavItem("more", "Mais", Icons.Filled.MoreHoriz, tab.value, remember { MainShellSelectMore(moreScreen, tab, history) })
}
