/*
 * Parameterless handler that writes ACCEPTED into ordersInitialStatus first, then calls
 * mainShellSelectTab with key orders and the shared states.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class MainShellOpenAcceptedOrders(val ordersInitialStatus: MutableState<String>, val moreScreen: MutableState<String>, val tab: MutableState<String>, val history: MutableState<List<String>>) : () -> Unit {
    override fun invoke() {
        ordersInitialStatus.value = "ACCEPTED"
        mainShellSelectTab(moreScreen, tab, history, "orders")
    }
}
