/*
 * Click handler that first stores the product in optionsProduct, then asks the view model to load
 * option groups for that product's id.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

import com.rentatec.loja.data.model.Product
import com.rentatec.loja.ui.MenuViewModel

class ProductOptionsOpener(val product: Product, val viewModel: MenuViewModel, val optionsProduct: MutableState<Product?>) : () -> Unit {
    override fun invoke() {
        optionsProduct.value = product
        viewModel.loadOptionGroups(product.id)
    }
}
