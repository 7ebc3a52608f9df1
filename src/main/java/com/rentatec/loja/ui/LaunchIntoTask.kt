package com.rentatec.loja.ui

import androidx.compose.runtime.MutableState

private class LaunchIntoTask(private val target: MutableState<UiState<Any?>>, private val call: suspend () -> Any?) {
    suspend operator fun invoke() {
        // Any thrown error, including cancellation, becomes an error state instead of propagating.
        target.value = runCatching { call() }.fold(
            onSuccess = { UiState<Any?>(data = it) },
            onFailure = { UiState<Any?>(error = it.friendlyMessage()) }
        )
    }
}
