/*
 * Adds the Central de atendimento row to a lazy list, giving MenuAction a callback that asks for
 * the supportCenter screen.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MoreScreenSupportCenterItem(
    private val onScreenChange: (String) -> Unit
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // The action is remembered by onScreenChange and is rebuilt only when that callback
        // changes.
        MenuAction(
            "Central de atendimento",
            Icons.Default.SupportAgent,
            remember(onScreenChange) { MoreScreenSupportCenterAction(onScreenChange) }
        )
    }
}
