/*
 * Draws one tappable menu row for a lazy list; a tap hands the key "deliveryFees" to the caller's
 * onScreenChange callback to switch screens.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.runtime.Composable

class MoreScreenDeliveryFeesItem(private val onScreenChange: (String) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        MenuAction("Taxas de entrega", Icons.Default.DeliveryDining, { onScreenChange("deliveryFees") })
    }
}
