/*
 * Mirrors ProductOptionItem's editable fields, leaving out the id and groupId identifiers.
 */
package com.rentatec.loja.data.model

data class ProductOptionItemPayload(
    val name: String,
    val priceDeltaCents: Int = 0,
    val isActive: Boolean = true,
    val sortOrder: Int = 0
)
