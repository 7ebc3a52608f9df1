package com.rentatec.loja

import androidx.compose.runtime.MutableState

/**
 * Callback that stores the chosen clone mode key into its MutableState.
 */
internal class ProductOptionsCloneModeChange(
    private val cloneMode: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        cloneMode.value = value
    }
}
