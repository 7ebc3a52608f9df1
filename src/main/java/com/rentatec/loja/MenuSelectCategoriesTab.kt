/*
 * Click action that sets the shared tab to 0, the index that MenuCategoriesLabel highlights.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class MenuSelectCategoriesTab(private val tab: MutableState<Int>) : () -> Unit {
    override fun invoke() = setTab(tab, 0)
}
