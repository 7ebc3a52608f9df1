/*
 * Click callback that asks the orders view model to open one order, passing only that order's id.
 */
package com.rentatec.loja

import com.rentatec.loja.data.model.OrderSummary
import com.rentatec.loja.ui.OrdersViewModel

internal class OpenOrderAction(private val vm: OrdersViewModel, private val order: OrderSummary) : () -> Unit {
    override fun invoke() {
        vm.open(order.id)
    }
}
