/*
 * Holds one option in a group, with its price adjustment in cents.
 */
package com.rentatec.loja.data.model

data class ProductOptionItem(
    val id: String,
    val groupId: String,
    val name: String,
    val priceDeltaCents: Int = 0,
    val isActive: Boolean = true,
    val sortOrder: Int = 0
)
