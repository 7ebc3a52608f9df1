/*
 * Up-arrow icon with no content description, tinted TextSoft for every index above 0.
 */
package com.rentatec.loja

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Index 0 and any negative index get the darker grey; index 1 and up use TextSoft.
 */
@Composable
internal fun MoveUpIcon(index: Int) {
    // Dimmed when the category is already first
    Icon(Icons.Default.KeyboardArrowUp, null, tint = if (index > 0) TextSoft else Color(0xFF485160))
}
