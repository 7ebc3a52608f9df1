package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.Product
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class DismissProductDialog(
    private val productDialogDelegate: MutableState<Product?>,
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * Resets the state to null; repeated calls simply leave it null.
     */
    override fun invoke() { 
    productDialogDelegate.value = null
}
}
