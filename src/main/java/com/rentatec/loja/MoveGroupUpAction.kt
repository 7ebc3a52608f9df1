/*
 * Binds one option group and the move callback into a no-argument click handler for that group's
 * up button.
 */
package com.rentatec.loja

import com.rentatec.loja.data.model.ProductOptionGroup

/**
 * Moves its group one place toward the front, using an offset of -1.
 */
class MoveGroupUpAction(
    private val onMoveGroup: (ProductOptionGroup, Int) -> Unit,
    private val group: ProductOptionGroup,
) : () -> Unit {
    override fun invoke() {
        onMoveGroup(group, -1)
    }
}
