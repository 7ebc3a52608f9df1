/*
 * Sets isActive on a group's pending item draft and stores the result under the group id.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.ProductOptionGroup
import com.rentatec.loja.data.model.ProductOptionItemPayload

internal class ItemAvailabilityChanged(
    private val group: ProductOptionGroup,
    private val draft: ProductOptionItemPayload,
    private val itemDrafts: MutableState<Map<String, ProductOptionItemPayload>>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Copies the draft held since construction, not the map's current entry, so earlier edits
        // persist only if this object is rebuilt.
        itemDrafts.value = itemDrafts.value + (group.id to draft.copy(isActive = value))
    }
}
