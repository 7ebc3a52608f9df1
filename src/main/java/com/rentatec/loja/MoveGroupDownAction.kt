/*
 * Counterpart of MoveGroupUpAction for the down button; it binds one option group so the button's
 * click needs no arguments.
 */
package com.rentatec.loja

import com.rentatec.loja.data.model.ProductOptionGroup

internal class MoveGroupDownAction(
    private val onMoveGroup: (ProductOptionGroup, Int) -> Unit,
    private val group: ProductOptionGroup
) : () -> Unit {
    override fun invoke() {
        // Always passes this group with 1 as the second argument.
        onMoveGroup(group, 1)
    }
}
