package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class EditTypeChanged(
    private val editType: MutableState<String>
) : (String) -> Unit {
    /**
     * Stored unchecked; SaveGroupAction passes it on unchanged as type.
     */
    override fun invoke(value: String) {
        editType.value = value
    }
}
