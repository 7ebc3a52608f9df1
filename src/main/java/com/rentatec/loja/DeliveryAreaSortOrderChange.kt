package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class DeliveryAreaSortOrderChange(
    private val sortOrderState: MutableState<String>
) :
    (String) -> Unit {
    // Keeps only the digits typed by the user
    override fun invoke(value: String) {
        // Minus signs are dropped too, and an empty result makes saving keep the previous
        // sortOrder.
        sortOrderState.value = value.filter(Character::isDigit)
    }

}
