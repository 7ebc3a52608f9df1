/*
 * Writes the new value of the required toggle directly into the shared editRequired state.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class EditRequiredChanged(
    private val editRequired: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        editRequired.value = value
    }
}
