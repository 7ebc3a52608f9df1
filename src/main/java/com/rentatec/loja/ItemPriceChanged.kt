/*
 * Converts typed price text into whole cents on a group's pending item draft, which is stored
 * under the group id.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.ProductOptionGroup
import com.rentatec.loja.data.model.ProductOptionItemPayload

internal class ItemPriceChanged(
    private val group: ProductOptionGroup,
    private val draft: ProductOptionItemPayload,
    private val itemDrafts: MutableState<Map<String, ProductOptionItemPayload>>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Typed amount is in reais; the draft keeps it in cents
        val priceCents = Math.round((value.parseBrazilianMoney() ?: 0.0) * 100).toInt()
        itemDrafts.value = itemDrafts.value + (group.id to draft.copy(priceDeltaCents = priceCents))
    }
}
