/*
 * Callback that writes the dialog's "new" toggle into its shared MutableState.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class ProductDialogIsNewChange(
    private val isNew: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        isNew.value = value
    }
}
