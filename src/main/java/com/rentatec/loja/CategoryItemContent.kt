/*
 * Renders one category row inside a lazy list: the row's category comes from items by index, while
 * its position in the full categories list decides which reorder buttons are enabled. Each button
 * and the switch get handler objects built from the view model and category, and the edit button's
 * handler also receives the shared categoryDialog state.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.rentatec.loja.data.model.Category
import com.rentatec.loja.ui.MenuViewModel

/**
 * items and categories are separate lists: rows are looked up in items, but reorder limits are
 * checked against categories, matched by id.
 */
class CategoryItemContent(val items: List<Category>, val categories: List<Category>, val viewModel: MenuViewModel, val categoryDialog: MutableState<Category?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, otherwise this lookup throws.
        val category = items[index]
        // Position in the full category list; drives the move up/down buttons
        val categoryIndex = categories.indexOfFirst { it.id == category.id }
        SmartCard {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Icon(imageVector = Icons.Default.Category, contentDescription = null, tint = Orange)
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1.0f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(text = category.name, fontWeight = FontWeight.Bold)
                        Text(text = if (category.active) "Ativa" else "Inativa", color = TextMuted)
                    }
                    // Disabled for the first category (0) and when the id was not found (-1).
                    IconButton(onClick = MoveCategoryUp(viewModel, category), enabled = categoryIndex > 0, content = { MoveUpIcon(categoryIndex) })
                    // With three categories, index 2 gives 2 < 2, so down is disabled; -1 also
                    // disables it.
                    IconButton(onClick = MoveCategoryDown(viewModel, category), enabled = categoryIndex >= 0 && categoryIndex < categories.lastIndex, content = { MoveDownIcon(categoryIndex, categories) })
                    // remember keyed on category reuses one click handler across recompositions
                    // until the category changes.
                    IconButton(onClick = remember(category) { ShowCategoryDialog(category, categoryDialog) }, content = { Icon(imageVector = Icons.Default.Edit, contentDescription = null) })
                    Switch(checked = category.active, onCheckedChange = SaveCategory(viewModel, category))
                }
            }
    }
}
