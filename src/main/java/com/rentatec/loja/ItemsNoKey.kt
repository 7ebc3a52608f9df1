package com.rentatec.loja

/**
 * Ignores its argument and always returns null, whatever it is given.
 */
object ItemsNoKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
