/*
 * Callable that clears the shared category-dialog state by setting its value to null.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.Category

internal class DismissCategoryDialog(
    private val categoryDialog: MutableState<Category?>,
) : () -> Unit {
    override fun invoke() { 
    categoryDialog.value = null
}
}
