/*
 * Action that stores its captured category into the nullable dialog state via setCategoryDialog,
 * making that state non-null.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.Category

internal class ShowCategoryDialog(private val cat: Category, private val categoryDialog: MutableState<Category?>) : () -> Unit {
    override fun invoke() = setCategoryDialog(categoryDialog, cat)
}
