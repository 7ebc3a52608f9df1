/*
 * Down-arrow icon with no content description, tinted TextSoft when a downward move is possible
 * and darker grey otherwise.
 */
package com.rentatec.loja

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.rentatec.loja.data.model.Category

/**
 * With three categories, lastIndex is 2, so indices 0 and 1 get TextSoft. Index 2, a negative
 * index, or any index in an empty list gets grey.
 */
@Composable
internal fun MoveDownIcon(index: Int, categories: List<Category>) {
    // Dimmed when the category is already last
    Icon(
        Icons.Default.KeyboardArrowDown,
        null,
        tint = if (index in 0 until categories.lastIndex) TextSoft else Color(0xFF485160)
    )
}
