/*
 * Draws one tappable menu row for a lazy list; a tap hands the key "systemMessages" to the
 * caller's onScreenChange callback to switch screens.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Message
import androidx.compose.runtime.Composable

class MoreScreenSystemMessagesItem(private val onScreenChange: (String) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        MenuAction("Mensagens do sistema", Icons.Default.Message, { onScreenChange("systemMessages") })
    }
}
