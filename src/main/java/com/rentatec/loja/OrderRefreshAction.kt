/*
 * Callback that asks the view model to refresh using the pair's first element.
 */
package com.rentatec.loja

import com.rentatec.loja.ui.OrdersViewModel

internal class OrderRefreshAction(
    private val vm: OrdersViewModel,
    private val item: Pair<String, String>,
) : () -> Unit {
    override fun invoke() {
        vm.refresh(item.first)
    }
}
