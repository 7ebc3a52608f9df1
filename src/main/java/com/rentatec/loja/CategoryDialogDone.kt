/*
 * A function object that sets the shared category dialog state to null when invoked.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.Category

internal class CategoryDialogDone(
    private val categoryDialog: MutableState<Category?>,
) : () -> Unit {
    /**
     * Does the same reset as DismissCategoryDialog, setting the state to null.
     */
    override fun invoke() { 
    categoryDialog.value = null
}
}
