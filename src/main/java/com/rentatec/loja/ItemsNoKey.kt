package com.rentatec.loja

/**
 * Ignores its argument and always returns null, whatever it is given.
 */
object ItemsNoKey : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
