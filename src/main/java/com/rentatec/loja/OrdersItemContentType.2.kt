package com.rentatec.loja

/**
 * Turns a per-item content type into an index-based lookup. Indexes must exist.
 */
class OrdersItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
