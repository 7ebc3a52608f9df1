/*
 * Content-type function that returns null for every argument it receives.
 */
package com.rentatec.loja

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
