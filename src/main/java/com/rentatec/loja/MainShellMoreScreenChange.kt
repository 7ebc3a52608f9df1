/*
 * Callback that writes each screen string it receives into the shared moreScreen state through
 * setMoreScreen.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class MainShellMoreScreenChange(private val moreScreen: MutableState<String>) : (String) -> Unit {
    override fun invoke(screen: String) = setMoreScreen(moreScreen, screen)
}
