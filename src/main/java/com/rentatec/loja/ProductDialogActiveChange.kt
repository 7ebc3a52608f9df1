/*
 * Callback that writes the dialog's active toggle into its shared MutableState.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class ProductDialogActiveChange(
    private val active: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        active.value = value
    }
}
