/*
 * Callable that reports a switch to the "bot" screen through onScreenChange.
 */
package com.rentatec.loja

internal class OpenBotScreen(
    private val onScreenChange: (String) -> Unit,
) : () -> Unit {
    override fun invoke() { onScreenChange("bot") } 
}
