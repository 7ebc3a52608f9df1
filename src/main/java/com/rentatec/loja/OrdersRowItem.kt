/*
 * Item renderer for a lazy list of orders: it takes the order at the given index and draws an
 * OrderRow with that order's action label and a click handler that opens it.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.rentatec.loja.data.model.OrderSummary
import com.rentatec.loja.ui.OrdersViewModel

class OrdersRowItem(private val items: List<OrderSummary>, private val vm: OrdersViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, so the lazy list's item count has to match this same
        // list.
        val order = items[index]
        OrderRow(order, vm.orderActionLabels[order.id], OpenOrderAction(vm, order))
    }
}
