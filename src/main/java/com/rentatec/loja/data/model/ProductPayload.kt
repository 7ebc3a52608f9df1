/*
 * Describes a product, with active on and every highlight flag off by default.
 */
package com.rentatec.loja.data.model

/**
 * The base price is a Double, while promoPriceCents counts whole cents; pricingRule defaults to
 * SUM.
 */
data class ProductPayload(
    val name: String,
    val composition: String? = null,
    val categoryId: String,

    val price: Double,

    val active: Boolean = true,

    val isPromo: Boolean = false,
    val isOnSale: Boolean = false,
    val isFeatured: Boolean = false,
    val isNew: Boolean = false,

    val promoPriceCents: Int? = null,

    val pricingRule: String = "SUM"
)
