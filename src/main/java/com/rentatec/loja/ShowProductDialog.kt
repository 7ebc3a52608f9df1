/*
 * Click handler that selects a product for the dialog. It overwrites any product already held in
 * productDialog.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

import com.rentatec.loja.data.model.Product

/**
 * Same effect as ProductRowClick: writes this product into productDialog.
 */
class ShowProductDialog(val product: Product, val productDialog: MutableState<Product?>) : () -> Unit {
    override fun invoke() {
        productDialog.value = product
    }
}
