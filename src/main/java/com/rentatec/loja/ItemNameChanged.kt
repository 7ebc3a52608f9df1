/*
 * Replaces the name on a group's pending item draft with the raw typed text; only CreateItemAction
 * trims it.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.ProductOptionGroup
import com.rentatec.loja.data.model.ProductOptionItemPayload

internal class ItemNameChanged(
    private val group: ProductOptionGroup,
    private val draft: ProductOptionItemPayload,
    private val itemDrafts: MutableState<Map<String, ProductOptionItemPayload>>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Assigning a new map replaces any earlier draft stored under this group id, rather than
        // mutating the old map.
        itemDrafts.value = itemDrafts.value + (group.id to draft.copy(name = value))
    }
}
