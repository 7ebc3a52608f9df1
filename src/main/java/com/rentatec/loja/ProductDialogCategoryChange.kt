/*
 * Callback that stores the selected category id into the dialog's MutableState.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class ProductDialogCategoryChange(
    private val categoryId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        categoryId.value = value
    }
}
