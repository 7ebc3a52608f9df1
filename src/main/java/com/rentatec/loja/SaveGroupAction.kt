/*
 * Reads the five edit states into a group payload and passes it to the save callback together with
 * the original group.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.ProductOptionGroup
import com.rentatec.loja.data.model.ProductOptionGroupPayload

internal class SaveGroupAction(
    private val onSaveGroup: (ProductOptionGroup, ProductOptionGroupPayload) -> Unit,
    private val group: ProductOptionGroup,
    private val editName: MutableState<String>,
    private val editType: MutableState<String>,
    private val editRequired: MutableState<Boolean>,
    private val editMin: MutableState<String>,
    private val editMax: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onSaveGroup(
            group,
            ProductOptionGroupPayload(
                name = editName.value.trim(),
                type = editType.value,
                required = editRequired.value,
                minSelect = editMin.value.toIntOrNull() ?: 0,
                maxSelect = editMax.value.toIntOrNull() ?: 0,
                sortOrder = group.sortOrder
            )
        )
    }
}
