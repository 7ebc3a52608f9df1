/*
 * Groups a product's option items with a selection type, required flag, min/max counts and sort
 * order; defaults are SINGLE, optional, zero limits and no items.
 */
package com.rentatec.loja.data.model

data class ProductOptionGroup(
    val id: String,
    val productId: String,
    val name: String,
    val type: String = "SINGLE",
    val required: Boolean = false,
    val minSelect: Int = 0,
    val maxSelect: Int = 0,
    val sortOrder: Int = 0,
    val items: List<ProductOptionItem> = emptyList()
)
