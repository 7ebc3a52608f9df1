/*
 * Runs a suspending call once and puts its outcome into the given state, either as data or as a
 * friendly error message.
 */
package com.rentatec.loja.ui

import androidx.compose.runtime.MutableState

internal class LaunchIntoTask<T>(private val target: MutableState<UiState<T>>, private val call: suspend () -> T) {
    suspend operator fun invoke() {
        target.value = runCatching { call() }.fold(
            onSuccess = { UiState<T>(data = it) },
            onFailure = { UiState<T>(error = it.friendlyMessage()) }
        )
    }
}
