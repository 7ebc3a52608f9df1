/*
 * Toggle callback that only updates the tracking state and does not save it.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class SettingsTrackingToggle(
    private val tracking: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        tracking.value = value
    }
}
