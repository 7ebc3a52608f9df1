/*
 * Click action that sets the shared tab to 1, the index that MenuProductsLabel highlights.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class MenuSelectProductsTab(private val tab: MutableState<Int>) : () -> Unit {
    override fun invoke() = setTab(tab, 1)
}
