/*
 * Turns a per-item content-type function into an index lookup on items.
 */
package com.rentatec.loja

class ItemContentTypeAt<T>(val contentType: (T) -> Any?, val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
