/*
 * Adds the WhatsApp bot row to a lazy list by giving MenuAction a label, an icon and an
 * OpenBotScreen handler.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MoreScreenChatItem(
    private val onScreenChange: (String) -> Unit
) {

    /**
     * Because invoke extends LazyItemScope, it can only be called from inside an item block of a
     * lazy list.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The handler is remembered by onScreenChange and is rebuilt only when that callback
        // changes.
        MenuAction(
            "Robo WhatsApp",
            Icons.Default.Chat,
            remember(onScreenChange) { OpenBotScreen(onScreenChange) }
        )
    }
}
