/*
 * Lazy-list key function that uses each order's id, so ids must not repeat within one list.
 */
package com.rentatec.loja

import com.rentatec.loja.data.model.OrderSummary

internal object OrderIdKey : (OrderSummary) -> Any {
    override fun invoke(order: OrderSummary): Any = order.id
}
