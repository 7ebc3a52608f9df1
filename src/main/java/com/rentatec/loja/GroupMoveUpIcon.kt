/*
 * Draws the up arrow for a group row. It uses TextSoft for any index above 0 and the fixed Color
 * for the first group.
 */
package com.rentatec.loja

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun GroupMoveUpIcon(groupIndex: Int) {
    Icon(
        Icons.Default.KeyboardArrowUp,
        contentDescription = null,
        tint = if (groupIndex > 0) TextSoft else Color(0xFF485160)
    )
}
