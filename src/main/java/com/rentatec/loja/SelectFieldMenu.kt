/*
 * Draws one dropdown item per option, showing its label, passing its value to onSelect and then
 * closing the menu through the shared expanded state.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.SelectFieldMenu(
    options: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
    expanded: MutableState<Boolean>
) {
    // Each pair is destructured as (value, label), and items appear in list order.
    options.forEach { (value, label) ->
        DropdownMenuItem(
            text = { Text(label, color = TextMain) },
            onClick = {
                onSelect(value)
                expanded.value = false
            }
        )
    }
}
