/*
 * Immutable record of one order: customer, address, payment and status fields, plus its line
 * items.
 */
package com.rentatec.loja.data.model

/**
 * Only id and status must be given; other fields default to null, false, 0.0 or an empty list.
 * Timestamps stay plain strings.
 */
data class OrderDetails(
  val id: String,
  val shortId: String? = null,
  val customerName: String? = null,
  val customerPhone: String? = null,
  val fulfillmentType: String? = null,
  val notes: String? = null,
  val addressLine: String? = null,
  val addressNumber: String? = null,
  val addressNeighborhood: String? = null,
  val addressCity: String? = null,
  val addressReference: String? = null,
  val paymentMethod: String? = null,
  val paidStatus: String? = null,
  val status: String,
  val customerOrderStatus: String? = null,
  val customerOrderStatusUpdatedAt: String? = null,
  val trackingEnabled: Boolean = false,
  val rejectedAt: String? = null,
  val total: Double = 0.0,
  val createdAt: String? = null,
  val items: List<OrderItem> = emptyList(),
)
