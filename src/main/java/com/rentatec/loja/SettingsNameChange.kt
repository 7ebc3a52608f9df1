/*
 * Callback object that writes each edited name into the shared name state.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class SettingsNameChange(
    private val name: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        name.value = value
    }
}
