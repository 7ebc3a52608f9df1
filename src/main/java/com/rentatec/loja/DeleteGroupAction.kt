/*
 * Binds one group to the delete callback so that a click handler without arguments can remove it.
 */
package com.rentatec.loja

import com.rentatec.loja.data.model.ProductOptionGroup

internal class DeleteGroupAction(
    private val onDeleteGroup: (ProductOptionGroup) -> Unit,
    private val group: ProductOptionGroup
) : () -> Unit {
    override fun invoke() {
        onDeleteGroup(group)
    }
}
