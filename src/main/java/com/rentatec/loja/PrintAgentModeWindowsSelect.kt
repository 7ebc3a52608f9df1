package com.rentatec.loja

/**
 * Only changes the local choice to "WINDOWS"; nothing is saved.
 */
private class PrintAgentModeWindowsSelect(
    private val selectedMode: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedMode.value = "WINDOWS"
    }
}
