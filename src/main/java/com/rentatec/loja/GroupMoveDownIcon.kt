/*
 * Draws the down arrow for a group row. It uses TextSoft when the group can still move down and
 * the fixed Color when it is last; for an empty list, lastIndex is -1.
 */
package com.rentatec.loja

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.rentatec.loja.data.model.ProductOptionGroup

@Composable
internal fun GroupMoveDownIcon(
    groupIndex: Int,
    groups: List<ProductOptionGroup>
) {
    Icon(
        Icons.Default.KeyboardArrowDown,
        contentDescription = null,
        tint = if (groupIndex < groups.lastIndex) TextSoft else Color(0xFF485160)
    )
}
