/*
 * Sets the shared selected mode to WINDOWS when invoked as a click handler.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

private class PrintAgentModeWindowsSelect(
    private val selectedMode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedMode.value = "WINDOWS"
    }
}
