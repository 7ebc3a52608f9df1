/*
 * Adds the print agent row to a lazy list, giving MenuAction a callback that asks for the
 * printAgent screen.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MoreScreenPrintAgentItem(
    private val onScreenChange: (String) -> Unit
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // The action is remembered by onScreenChange, so recomposition does not rebuild it.
        MenuAction(
            "Agente de impressao",
            Icons.Default.Print,
            remember(onScreenChange) { MoreScreenPrintAgentAction(onScreenChange) }
        )
    }
}
