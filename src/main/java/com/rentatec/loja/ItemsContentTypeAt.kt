package com.rentatec.loja

import com.rentatec.loja.data.model.Product
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class ItemsContentTypeAt(
    private val contentType: Function1<Product, Any?>,
    private val items: List<Product>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Same position lookup as ItemsKeyAt but for content type; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
