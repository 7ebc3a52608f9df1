/*
 * One order line with name, quantity and unit price, plus its chosen options and combo items.
 */
package com.rentatec.loja.data.model

data class OrderItem(
  val id: String,
  val productId: String? = null,
  val name: String,
  val quantity: Int,
  val unitPrice: Double = 0.0,
  val notes: String? = null,
  val options: List<OrderItemOption> = emptyList(),
  val comboItems: List<ComboItem> = emptyList(),
)
