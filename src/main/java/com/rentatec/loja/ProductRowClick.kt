/*
 * Row tap handler that selects its product in the dialog state. ShowProductDialog does the same
 * write.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

import com.rentatec.loja.data.model.Product

/**
 * Writes this product into productDialog, so readers of that state recompose.
 */
class ProductRowClick(val product: Product, val productDialog: MutableState<Product?>) : () -> Unit {
    override fun invoke() {
        productDialog.value = product
    }
}
