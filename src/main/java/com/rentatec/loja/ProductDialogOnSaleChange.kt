/*
 * Callback that writes the dialog's sale toggle into its shared MutableState.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class ProductDialogOnSaleChange(
    private val onSale: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        onSale.value = value
    }
}
