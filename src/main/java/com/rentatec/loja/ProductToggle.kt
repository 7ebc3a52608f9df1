/*
 * Switch callback that ignores the new checked value and calls toggleProduct with the product it
 * holds.
 */
package com.rentatec.loja

import com.rentatec.loja.data.model.Product
import com.rentatec.loja.ui.MenuViewModel

class ProductToggle(val viewModel: MenuViewModel, val product: Product) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.toggleProduct(product)
    }
}
