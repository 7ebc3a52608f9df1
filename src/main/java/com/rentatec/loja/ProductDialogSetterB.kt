package com.rentatec.loja

import androidx.compose.runtime.MutableState

import com.rentatec.loja.data.model.Product

/**
 * Same effect as ProductDialogSetterA: writes this product into productDialog.
 */
class ProductDialogSetterB(val product: Product, val productDialog: MutableState<Product?>) : () -> Unit {
    override fun invoke() {
        productDialog.value = product
    }
}
