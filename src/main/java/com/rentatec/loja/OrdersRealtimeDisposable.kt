/*
 * Effect cleanup that stops the view model's realtime updates when the DisposableEffect leaves
 * composition.
 */
package com.rentatec.loja

import androidx.compose.runtime.DisposableEffectResult
import com.rentatec.loja.ui.OrdersViewModel

internal class OrdersRealtimeDisposable(
    private val vm: OrdersViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.stopRealtime()
    }
}
