/*
 * Selection handler that hands the received key, whatever it is, to mainShellSelectTab with the
 * shared states.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class MainShellSelectOrders(val moreScreen: MutableState<String>, val tab: MutableState<String>, val history: MutableState<List<String>>) : (String) -> Unit {
    override fun invoke(selected: String) {
        mainShellSelectTab(moreScreen, tab, history, selected)
    }
}
