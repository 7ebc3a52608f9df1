/*
 * A no-argument callback that always passes "tables" to onScreenChange.
 */
package com.rentatec.loja

class MoreScreenTablesAction(
    private val onScreenChange: (String) -> Unit
) : () -> Unit {

    override fun invoke() {
        onScreenChange("tables")
    }
}
