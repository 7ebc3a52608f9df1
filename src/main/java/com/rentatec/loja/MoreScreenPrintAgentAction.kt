/*
 * A no-argument callback that always passes "printAgent" to onScreenChange.
 */
package com.rentatec.loja

class MoreScreenPrintAgentAction(
    private val onScreenChange: (String) -> Unit
) : () -> Unit {

    override fun invoke() {
        onScreenChange("printAgent")
    }
}
