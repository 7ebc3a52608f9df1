/*
 * Turns a per-item key function into an index-based key lookup over the given items.
 */
package com.rentatec.loja

private class OrderDetailsItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
