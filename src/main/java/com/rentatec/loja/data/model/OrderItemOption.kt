/*
 * One chosen option on an order item, named by group and item.
 */
package com.rentatec.loja.data.model

data class OrderItemOption(
  val id: String,
  val groupName: String,
  val itemName: String,
  val priceDeltaCents: Int = 0,
)
