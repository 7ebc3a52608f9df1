/*
 * Callable that sets the shared new-product flag to false when invoked.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class DismissNewProduct(
    private val showNewProduct: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { 
    showNewProduct.value = false
}
}
