/*
 * Callback that takes a new active flag and saves it through the view model, together with the
 * category's existing id and name.
 */
package com.rentatec.loja

import com.rentatec.loja.data.model.Category
import com.rentatec.loja.ui.MenuViewModel

internal class SaveCategory(private val vm: MenuViewModel, private val cat: Category) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) = vm.saveCategory(cat.id, cat.name, active)
}
