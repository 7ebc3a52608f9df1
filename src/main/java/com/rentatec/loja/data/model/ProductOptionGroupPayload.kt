/*
 * Holds option group fields without id, productId or items, using ProductOptionGroup's defaults.
 */
package com.rentatec.loja.data.model

data class ProductOptionGroupPayload(
    val name: String,
    val type: String = "SINGLE",
    val required: Boolean = false,
    val minSelect: Int = 0,
    val maxSelect: Int = 0,
    val sortOrder: Int = 0
)
