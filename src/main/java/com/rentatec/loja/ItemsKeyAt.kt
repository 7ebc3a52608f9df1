package com.rentatec.loja

import com.rentatec.loja.data.model.Product
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class ItemsKeyAt(
    private val key: Function1<Product, Any>,
    private val items: List<Product>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Returns the key of the product at this position; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
