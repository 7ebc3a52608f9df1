package com.rentatec.loja

import kotlin.jvm.internal.Lambda
import kotlin.jvm.functions.Function1

/**
 * Ignores its argument and always returns null, whatever it is given.
 */
object ItemsNoKey : Lambda<Nothing?>(1), Function1<Any, Nothing?> {
    override fun invoke(it: Any): Nothing? = null
}
