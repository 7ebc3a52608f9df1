/*
 * Callback that stores the raw price text; parsing happens elsewhere.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class ProductDialogPriceChange(
    private val price: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        price.value = value
    }
}
