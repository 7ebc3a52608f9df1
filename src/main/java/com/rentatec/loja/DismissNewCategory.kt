/*
 * Callable that sets the shared new-category flag to false when invoked.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class DismissNewCategory(
    private val showNewCategory: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { 
    showNewCategory.value = false
}
}
