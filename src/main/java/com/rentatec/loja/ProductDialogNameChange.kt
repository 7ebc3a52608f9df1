/*
 * Callback that copies edited name text, untrimmed, into the dialog's MutableState.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class ProductDialogNameChange(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        name.value = value
    }
}
