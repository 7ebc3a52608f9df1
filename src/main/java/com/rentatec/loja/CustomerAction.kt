package com.rentatec.loja

import com.rentatec.loja.data.model.OrderDetails

/**
 * Pairs a status string with the label shown for it.
 */
data class CustomerAction(
    val status: String,
    val label: String
)

/**
 * Label of a customer-facing order status; null is the status every order starts with, RECEIVED.
 */
fun customerStatusLabel(status: String?): String = when (status ?: "RECEIVED") {
    "RECEIVED" -> "Pedido recebido"
    "PREPARING" -> "Em preparo"
    "READY_FOR_PICKUP" -> "Pronto para retirada"
    "OUT_FOR_DELIVERY" -> "Saiu para entrega"
    "DELIVERED" -> "Entregue"
    "CANCELLED" -> "Cancelado"
    else -> status.orEmpty()
}

/**
 * The customer statuses of an order in their order; a delivery goes out for delivery, any other
 * order waits for pickup.
 */
fun customerStatusOptions(fulfillmentType: String?): List<String> =
    if (fulfillmentType.equals("DELIVERY", ignoreCase = true)) listOf("RECEIVED", "PREPARING", "OUT_FOR_DELIVERY", "DELIVERED")
    else listOf("RECEIVED", "PREPARING", "READY_FOR_PICKUP", "DELIVERED")

/**
 * The statuses after the current one; a status outside the options (e.g. CANCELLED) has none.
 */
fun customerStatusNextOptions(fulfillmentType: String?, current: String?): Collection<String> {
    val options = customerStatusOptions(fulfillmentType)
    val index = options.indexOf(current ?: "RECEIVED")
    return if (index < 0) emptyList() else options.drop(index + 1)
}

fun nextCustomerAction(order: OrderDetails): CustomerAction? =
    customerStatusNextOptions(order.fulfillmentType, order.customerOrderStatus).firstOrNull()?.let { CustomerAction(it, customerStatusLabel(it)) }
