/*
 * Describes a delivery area by id, name, fee in cents, active flag and sort order; only id and
 * name have no default.
 */
package com.rentatec.loja.data.model

data class DeliveryArea(
    val id: String,
    val name: String,
    val feeCents: Int = 0,
    val isActive: Boolean = true,
    val sortOrder: Int = 0
)
