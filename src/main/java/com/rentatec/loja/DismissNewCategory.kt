package com.rentatec.loja

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class DismissNewCategory(
    private val showNewCategoryDelegate: MutableState<Boolean>,
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * Sets the flag to false; calling it again while false changes nothing.
     */
    override fun invoke() { 
    showNewCategoryDelegate.value = false
}
}
