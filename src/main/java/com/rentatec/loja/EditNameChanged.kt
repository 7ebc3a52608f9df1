/*
 * Stores the typed group name untrimmed; SaveGroupAction trims it when it builds the payload.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class EditNameChanged(
    private val editName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        editName.value = value
    }
}
