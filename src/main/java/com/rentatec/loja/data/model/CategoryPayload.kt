/*
 * Carries only a category's name and active flag, with no id or sortOrder, and active defaults to
 * true.
 */
package com.rentatec.loja.data.model

data class CategoryPayload(
    val name: String,
    val active: Boolean = true
)
