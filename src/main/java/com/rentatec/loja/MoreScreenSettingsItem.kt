/*
 * Adds the Configuracoes row to a lazy list, giving MenuAction a callback that asks for the
 * settings screen.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MoreScreenSettingsItem(
    private val onScreenChange: (String) -> Unit
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // The action is remembered by onScreenChange, so recomposition does not rebuild it.
        MenuAction(
            "Configuracoes",
            Icons.Default.Settings,
            remember(onScreenChange) { MoreScreenSettingsAction(onScreenChange) }
        )
    }
}
