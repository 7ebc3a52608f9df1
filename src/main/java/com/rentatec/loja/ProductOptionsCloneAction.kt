package com.rentatec.loja

import androidx.compose.runtime.MutableState

/**
 * Passes source id first, then mode; the mode stays selected for the next clone.
 */
internal class ProductOptionsCloneAction(
    private val onCloneGroups: (String, String) -> Unit,
    private val cloneSourceProductId: MutableState<String>,
    private val cloneMode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onCloneGroups(
            cloneSourceProductId.value,
            cloneMode.value,
        )
        // Clear the selected source once the clone has been requested
        cloneSourceProductId.value = ""
    }
}
