/*
 * A no-argument callback that always passes "settings" to onScreenChange.
 */
package com.rentatec.loja

class MoreScreenSettingsAction(
    private val onScreenChange: (String) -> Unit
) : () -> Unit {

    override fun invoke() {
        onScreenChange("settings")
    }
}
