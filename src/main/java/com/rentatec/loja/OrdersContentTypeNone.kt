/*
 * Content-type function that returns null for every item, giving all items one shared content
 * type.
 */
package com.rentatec.loja

object OrdersContentTypeNone : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
