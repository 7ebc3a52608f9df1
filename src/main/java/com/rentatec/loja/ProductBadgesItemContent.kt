/*
 * Shows a product's active state as a small badge inside a lazy list item, switching its text and
 * both colors on the single active flag.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.rentatec.loja.data.model.Product

@Composable
internal fun LazyItemScope.ProductBadgesItemContent(
    product: Product
) {
    TinyBadge(
        text = if (product.active) "Ativo" else "Inativo",
        background = if (product.active) Color(0xFF11381D) else Color(0xFF2A303A),
        foreground = if (product.active) Color(0xFF78E08F) else TextMuted
    )
}
