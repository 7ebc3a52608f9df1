/*
 * Builds an updated copy of the delivery area from the current edit state and hands it to onSave.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.DeliveryArea

internal class DeliveryAreaSaveAction(
    private val onSave: (DeliveryArea) -> Unit,
    private val area: DeliveryArea,
    private val parsedFee: Double?,
    private val nameState: MutableState<String>,
    private val activeState: MutableState<Boolean>,
    private val sortOrderState: MutableState<String>
) :
    () -> Unit {
    /**
     * A null fee saves as 0, and a fee of 4.5 becomes 450. A blank or non-numeric sort order keeps
     * the area's existing value.
     */
    override fun invoke() = onSave(
        area.copy(
            name = nameState.value.trim(),
            // Fee is stored in cents
            feeCents = Math.round((parsedFee ?: 0.0) * 100.0).toInt(),
            isActive = activeState.value,
            sortOrder = sortOrderState.value.toIntOrNull() ?: area.sortOrder
        )
    )

}
