/*
 * Dismiss action that only resets the confirm-exit flag to false and leaves the activity running.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class MainShellDismissExit(private val confirmExit: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setConfirmExit(confirmExit, false)
}
