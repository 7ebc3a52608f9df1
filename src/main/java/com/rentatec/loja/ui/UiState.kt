/*
 * Generic screen state; the default instance is not loading, with no data or error.
 */
package com.rentatec.loja.ui

data class UiState<T>(
    val loading: Boolean = false,
    val data: T? = null,
    val error: String? = null
)
