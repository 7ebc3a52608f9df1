/*
 * Close callback for the product dialog. It only clears the shared state and triggers no save or
 * delete.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.Product

internal class ProductDialogDone(
    private val productDialog: MutableState<Product?>,
) : () -> Unit {
    /**
     * Does the same reset as DismissProductDialog, setting the state to null.
     */
    override fun invoke() { 
    productDialog.value = null
}
}
