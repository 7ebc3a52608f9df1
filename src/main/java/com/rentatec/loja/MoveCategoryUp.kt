/*
 * Click action that asks the view model to move this category, passing its id and the literal
 * "up".
 */
package com.rentatec.loja

import com.rentatec.loja.data.model.Category
import com.rentatec.loja.ui.MenuViewModel

internal class MoveCategoryUp(private val vm: MenuViewModel, private val cat: Category) : () -> Unit {
    override fun invoke() = vm.moveCategory(cat.id, "up")
}
