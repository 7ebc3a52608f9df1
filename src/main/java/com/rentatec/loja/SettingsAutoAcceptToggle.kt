/*
 * Callback object that copies a toggle's new value into the auto-accept state, without saving it.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class SettingsAutoAcceptToggle(
    private val autoAccept: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        autoAccept.value = value
    }
}
