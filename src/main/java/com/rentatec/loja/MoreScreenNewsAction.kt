/*
 * A no-argument callback that always passes "news" to onScreenChange.
 */
package com.rentatec.loja

class MoreScreenNewsAction(
    private val onScreenChange: (String) -> Unit
) : () -> Unit {

    override fun invoke() {
        onScreenChange("news")
    }
}
