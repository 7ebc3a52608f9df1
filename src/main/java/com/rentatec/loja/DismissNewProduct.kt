package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class DismissNewProduct(
    private val showNewProductDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Sets the flag to false; calling it again while false changes nothing.
     */
    override fun invoke() { 
    showNewProductDelegate.value = false
}
}
