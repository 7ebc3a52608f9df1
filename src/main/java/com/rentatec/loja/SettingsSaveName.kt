/*
 * Save handler that sends the name state's value at invocation time to the view model.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.ui.MoreViewModel

internal class SettingsSaveName(
    private val vm: MoreViewModel,
    private val name: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        vm.saveStoreName(name.value)
    }
}
