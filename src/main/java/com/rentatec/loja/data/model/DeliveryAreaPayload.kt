/*
 * Mirrors DeliveryArea without the id field, with the same defaults for fee, active flag and sort
 * order.
 */
package com.rentatec.loja.data.model

data class DeliveryAreaPayload(
    val name: String,
    val feeCents: Int = 0,
    val isActive: Boolean = true,
    val sortOrder: Int = 0
)
