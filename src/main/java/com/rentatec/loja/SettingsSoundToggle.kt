/*
 * Toggle callback that saves the new-order sound choice straight through the view model, keeping
 * no local state.
 */
package com.rentatec.loja

import com.rentatec.loja.ui.MoreViewModel

internal class SettingsSoundToggle(
    private val vm: MoreViewModel
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        vm.savePersistentNewOrderSound(value)
    }
}
