/*
 * Callback that sets the shared selected-mode state to the literal WINDOWS whenever it is invoked.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class SelectWindowsMode(private val selectedMode: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedMode.value = "WINDOWS"
    }
}
