/*
 * A single shared function object that maps any item to null.
 */
package com.rentatec.loja

/**
 * Ignores its argument and always returns null, whatever it is given.
 */
object ItemsContentTypeNone : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
