/*
 * Holds a category: id and name are required, active defaults to true and sortOrder to zero.
 */
package com.rentatec.loja.data.model

data class Category(
    val id: String,
    val name: String,
    val active: Boolean = true,
    val sortOrder: Int = 0
)
