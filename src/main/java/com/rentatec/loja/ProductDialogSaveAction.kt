/*
 * Builds a ProductPayload from the dialog's form state and passes it, with the chosen image Uri,
 * to onSave. The two prices arrive already parsed and fixed at construction, while every other
 * field is read from its MutableState only when the action runs.
 */
package com.rentatec.loja

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.ProductPayload
import kotlin.math.roundToInt

/**
 * Because parsedPrice and parsedPromo are plain values, a new instance is needed whenever the
 * price text changes, or a stale number would be saved.
 */
internal class ProductDialogSaveAction(
    private val onSave: (ProductPayload, Uri?) -> Unit,
    private val parsedPrice: Double?,
    private val parsedPromo: Double?,
    private val name: MutableState<String>,
    private val description: MutableState<String>,
    private val categoryId: MutableState<String>,
    private val active: MutableState<Boolean>,
    private val onSale: MutableState<Boolean>,
    private val featured: MutableState<Boolean>,
    private val isNew: MutableState<Boolean>,
    private val pricingRule: MutableState<String>,
    private val imageUri: MutableState<Uri?>,
) : () -> Unit {
    override fun invoke() {
        // Name and description are trimmed, a blank description becomes null, a missing price
        // becomes 0.0, and both sale flags mirror onSale.
        onSave(
            ProductPayload(
                name = name.value.trim(),
                composition = description.value.trim().ifBlank { null },
                categoryId = categoryId.value,
                price = parsedPrice ?: 0.0,
                active = active.value,
                isOnSale = onSale.value,
                isPromo = onSale.value,
                isFeatured = featured.value,
                isNew = isNew.value,
                // The promo value is only sent while the sale flag is set, scaled by 100
                promoPriceCents = if (onSale.value) {
                    // Rounded to whole cents, so "0,29" is sent as 29; an unparsed promo stays null.
                    parsedPromo?.times(100)?.roundToInt()
                } else {
                    // Turning the sale off drops the promo price even if one was typed.
                    null
                },
                pricingRule = pricingRule.value,
            ),
            imageUri.value,
        )
    }
}
