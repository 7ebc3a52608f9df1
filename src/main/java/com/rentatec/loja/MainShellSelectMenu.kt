package com.rentatec.loja

import androidx.compose.runtime.MutableState

/**
 * Any key passed in is forwarded; nothing restricts it to "menu".
 */
internal class MainShellSelectMenu(val moreScreen: MutableState<String>, val tab: MutableState<String>, val history: MutableState<List<String>>) : (String) -> Unit, () -> Unit {
    override fun invoke(selected: String) {
        mainShellSelectTab(moreScreen, tab, history, selected)
    }

    /**
     * Hands mainShellSelectTab the moreScreen and history states too, with key "menu".
     */
    override fun invoke() {
        mainShellSelectTab(moreScreen, tab, history, "menu")
    }
}
