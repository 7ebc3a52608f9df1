/*
 * Turns a per-item key function into an index-based key lookup over the given items.
 */
package com.rentatec.loja

internal class OrdersItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
