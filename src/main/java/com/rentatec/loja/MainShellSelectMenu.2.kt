package com.rentatec.loja

import androidx.compose.runtime.MutableState

/**
 * Hands selectTab the moreScreen and history states too, with key "menu".
 */
internal class MainShellSelectMenu(
    private val moreScreen: MutableState<String>,
    private val tab: MutableState<String>,
    private val history: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        selectTab(moreScreen, tab, history, "menu")
    }
}
