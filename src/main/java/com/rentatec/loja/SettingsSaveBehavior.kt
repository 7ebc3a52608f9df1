/*
 * Save handler that reads the tracking and auto-accept states when it is invoked, not when it is
 * built, and sends both to the view model together.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.ui.MoreViewModel

internal class SettingsSaveBehavior(
    private val vm: MoreViewModel,
    private val tracking: MutableState<Boolean>,
    private val autoAccept: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        vm.saveOrderBehaviorSettings(tracking.value, autoAccept.value)
    }
}
