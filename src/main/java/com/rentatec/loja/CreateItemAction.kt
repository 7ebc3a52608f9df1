/*
 * Commits a group's pending item draft through the callback, then removes that draft from the
 * shared map of drafts keyed by group id.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.ProductOptionGroup
import com.rentatec.loja.data.model.ProductOptionItemPayload

internal class CreateItemAction(
    private val onCreateItem: (ProductOptionGroup, ProductOptionItemPayload) -> Unit,
    private val group: ProductOptionGroup,
    private val draft: ProductOptionItemPayload,
    private val itemDrafts: MutableState<Map<String, ProductOptionItemPayload>>
) : () -> Unit {
    override fun invoke() {
        // The name is trimmed and sortOrder is set to the current item count, so a group with 3
        // items places the new one at position 3.
        onCreateItem(group, draft.copy(name = draft.name.trim(), sortOrder = group.items.size))
        itemDrafts.value = itemDrafts.value - group.id
    }
}
