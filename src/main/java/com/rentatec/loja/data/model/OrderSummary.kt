/*
 * Holds one order's summary as an immutable value; only id and status must be given, and every
 * other field defaults to null or zero.
 */
package com.rentatec.loja.data.model

/**
 * The fee and change fields are whole Int counts named in cents, while total is a Double.
 */
data class OrderSummary(
    val id: String,
    val shortId: String? = null,
    val customerName: String? = null,
    val status: String,
    val fulfillmentType: String? = null,
    val total: Double = 0.0,
    val deliveryFeeCents: Int = 0,
    val convenienceFeeCents: Int = 0,
    val paymentMethod: String? = null,
    val changeForCents: Int? = null,
    val customerOrderStatus: String? = null,
    val customerOrderStatusUpdatedAt: String? = null,
    val rejectedAt: String? = null,
    val createdAt: String? = null
)
