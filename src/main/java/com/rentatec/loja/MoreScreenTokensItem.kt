/*
 * Adds the Tokens da loja row to a lazy list, giving MenuAction a callback that asks for the
 * tokens screen.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MoreScreenTokensItem(
    private val onScreenChange: (String) -> Unit
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // The action is remembered by onScreenChange and is reused until that callback changes.
        MenuAction(
            "Tokens da loja",
            Icons.Default.VpnKey,
            remember(onScreenChange) { MoreScreenTokensAction(onScreenChange) }
        )
    }
}
