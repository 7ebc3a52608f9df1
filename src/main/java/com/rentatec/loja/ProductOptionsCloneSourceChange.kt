package com.rentatec.loja

import androidx.compose.runtime.MutableState

/**
 * Callback that stores the chosen source product id, enabling the clone button once it is
 * non-blank.
 */
internal class ProductOptionsCloneSourceChange(
    private val cloneSourceProductId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        cloneSourceProductId.value = value
    }
}
