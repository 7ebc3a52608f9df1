/*
 * Stores the name text as typed; trimming happens only when DeliveryAreaSaveAction saves.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class DeliveryAreaNameChange(
    private val nameState: MutableState<String>
) :
    (String) -> Unit {
    override fun invoke(value: String) {
        nameState.value = value
    }

}
