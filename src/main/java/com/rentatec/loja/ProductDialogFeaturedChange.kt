/*
 * Callback that writes the dialog's featured toggle into its shared MutableState.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class ProductDialogFeaturedChange(
    private val featured: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        featured.value = value
    }
}
