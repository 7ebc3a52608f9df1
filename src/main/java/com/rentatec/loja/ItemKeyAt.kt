/*
 * Turns a per-item key function into an index lookup; index must be within items.
 */
package com.rentatec.loja

class ItemKeyAt<T>(val key: (T) -> Any, val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
