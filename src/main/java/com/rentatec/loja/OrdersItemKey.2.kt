package com.rentatec.loja

/**
 * Turns a per-item key into an index-based key. Keys must stay unique.
 */
class OrdersItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
