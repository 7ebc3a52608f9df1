/*
 * Selection handler that forwards whatever key it receives, not a fixed home key, to
 * mainShellSelectTab.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class MainShellSelectHome(val moreScreen: MutableState<String>, val tab: MutableState<String>, val history: MutableState<List<String>>) : (String) -> Unit {
    override fun invoke(selected: String) {
        mainShellSelectTab(moreScreen, tab, history, selected)
    }
}
