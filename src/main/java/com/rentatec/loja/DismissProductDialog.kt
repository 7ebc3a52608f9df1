/*
 * Callable that clears the shared product-dialog state, setting it to null when invoked.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.Product

internal class DismissProductDialog(
    private val productDialog: MutableState<Product?>,
) : () -> Unit {
    override fun invoke() { 
    productDialog.value = null
}
}
