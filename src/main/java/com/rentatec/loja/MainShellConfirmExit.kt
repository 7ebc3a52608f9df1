/*
 * Confirm action for the exit prompt. It first resets the shared confirm-exit flag to false, then
 * finishes the activity if one was given.
 */
package com.rentatec.loja

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

internal class MainShellConfirmExit(
    private val activity: ComponentActivity?,
    private val confirmExit: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Resetting the flag first means the state is cleared even when the activity is null.
        setConfirmExit(confirmExit, false)
        activity?.finish()
    }
}
