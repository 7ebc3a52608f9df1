/*
 * Adds the Novidades row to a lazy list, giving MenuAction a callback that asks for the news
 * screen.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MoreScreenNewsItem(
    private val onScreenChange: (String) -> Unit
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // The action is remembered by onScreenChange and is reused until that callback changes.
        MenuAction(
            "Novidades",
            Icons.Default.Campaign,
            remember(onScreenChange) { MoreScreenNewsAction(onScreenChange) }
        )
    }
}
