/*
 * Maps a product to its id, usable as a per-item key function.
 */
package com.rentatec.loja

import com.rentatec.loja.data.model.Product

internal object ProductIdSelector : (Product) -> Any {
    override fun invoke(product: Product): Any = product.id
}
