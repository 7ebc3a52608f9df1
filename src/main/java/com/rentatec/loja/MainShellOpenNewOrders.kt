/*
 * Parameterless handler that stores NEW in ordersInitialStatus, then calls mainShellSelectTab with
 * key orders and the shared states.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class MainShellOpenNewOrders(val ordersInitialStatus: MutableState<String>, val moreScreen: MutableState<String>, val tab: MutableState<String>, val history: MutableState<List<String>>) : () -> Unit {
    override fun invoke() {
        ordersInitialStatus.value = "NEW"
        mainShellSelectTab(moreScreen, tab, history, "orders")
    }
}
