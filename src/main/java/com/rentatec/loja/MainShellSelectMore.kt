/*
 * Serves as both a key-taking and a parameterless handler, and both forms end in
 * mainShellSelectTab.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class MainShellSelectMore(val moreScreen: MutableState<String>, val tab: MutableState<String>, val history: MutableState<List<String>>) : (String) -> Unit, () -> Unit {
    override fun invoke(selected: String) {
        mainShellSelectTab(moreScreen, tab, history, selected)
    }

    /**
     * With no argument, the key is fixed to more.
     */
    override fun invoke() {
        mainShellSelectTab(moreScreen, tab, history, "more")
    }
}
