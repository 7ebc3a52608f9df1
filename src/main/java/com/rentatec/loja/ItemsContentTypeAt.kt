/*
 * Maps a list index to the content type of the product at that index.
 */
package com.rentatec.loja

import com.rentatec.loja.data.model.Product

class ItemsContentTypeAt(
    private val contentType: (Product) -> Any?,
    private val items: List<Product>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
