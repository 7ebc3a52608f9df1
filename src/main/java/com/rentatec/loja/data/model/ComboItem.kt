/*
 * Holds one entry of a combo: an optional child product id, a required name, and a quantity that
 * defaults to 1.
 */
package com.rentatec.loja.data.model

data class ComboItem(
    val childProductId: String? = null,
    val name: String,
    val quantity: Int = 1
)
