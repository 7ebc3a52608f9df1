/*
 * Callback that copies edited description text, untrimmed, into the dialog's MutableState.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class ProductDialogDescriptionChange(
    private val description: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        description.value = value
    }
}
