package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class MainShellSelectMore(
    private val moreScreen: MutableState<String>,
    private val tab: MutableState<String>,
    private val history: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        // Same as MainShellSelectMenu, but selects the "more" tab key.
        selectTab(moreScreen, tab, history, "more")
    }
}
