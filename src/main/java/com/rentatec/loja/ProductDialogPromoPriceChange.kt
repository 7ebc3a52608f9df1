/*
 * Callback that stores the raw promo price text; parsing happens elsewhere.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class ProductDialogPromoPriceChange(
    private val promoPrice: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        promoPrice.value = value
    }
}
