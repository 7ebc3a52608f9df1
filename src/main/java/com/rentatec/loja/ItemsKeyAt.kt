/*
 * Maps a list index to the key computed for the product there.
 */
package com.rentatec.loja

import com.rentatec.loja.data.model.Product

class ItemsKeyAt(
    private val key: (Product) -> Any,
    private val items: List<Product>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
