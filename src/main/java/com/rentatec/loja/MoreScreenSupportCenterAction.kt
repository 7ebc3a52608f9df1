/*
 * A no-argument callback that always passes "supportCenter" to onScreenChange.
 */
package com.rentatec.loja

class MoreScreenSupportCenterAction(
    private val onScreenChange: (String) -> Unit
) : () -> Unit {

    override fun invoke() {
        onScreenChange("supportCenter")
    }
}
