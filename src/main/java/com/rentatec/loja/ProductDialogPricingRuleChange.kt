/*
 * Callback that stores the selected pricing rule key into the dialog's MutableState.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class ProductDialogPricingRuleChange(
    private val pricingRule: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        pricingRule.value = value
    }
}
