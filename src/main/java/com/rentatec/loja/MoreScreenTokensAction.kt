/*
 * A no-argument callback that always passes "tokens" to onScreenChange.
 */
package com.rentatec.loja

class MoreScreenTokensAction(
    private val onScreenChange: (String) -> Unit
) : () -> Unit {

    override fun invoke() {
        onScreenChange("tokens")
    }
}
