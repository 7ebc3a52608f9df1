package com.rentatec.loja.data.model

/**
 * Only id, name and categoryId lack defaults and must always be supplied; a product built without
 * price or active gets 0.0 and true.
 */
data class Product(
    val id: String,
    val name: String,
    val composition: String? = null,
    val price: Double = 0.0,
    val active: Boolean = true,

    val isPromo: Boolean = false,

    val isOnSale: Boolean = false,
    val isFeatured: Boolean = false,
    val isNew: Boolean = false,

    // Promotional price expressed in cents; null when not set.
    val promoPriceCents: Int? = null,

    val pricingRule: String? = null,

    // Optional product image URL.
    val imageUrl: String? = null,

    val categoryId: String,

    // Category display name; may be null.
    val categoryName: String? = null
)
