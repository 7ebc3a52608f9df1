/*
 * Inline editor for one option item inside its group's column. Three remembered fields hold the
 * edited name, price text and availability; they are seeded from the item and reset whenever a
 * different item object arrives. Nothing leaves this composable until a button is pressed. Save
 * builds a payload from the fields, while delete and the arrows hand the group and the item to the
 * caller.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.rentatec.loja.data.model.ProductOptionGroup
import com.rentatec.loja.data.model.ProductOptionItem
import com.rentatec.loja.data.model.ProductOptionItemPayload

/**
 * Edits one item of an option group; index and lastIndex are its place in the shown order and
 * drive the move buttons, which pass a direction (-1 / 1).
 */
@Composable
internal fun ColumnScope.OptionItemEditor(
    group: ProductOptionGroup,
    item: ProductOptionItem,
    index: Int,
    lastIndex: Int,
    onSave: (ProductOptionGroup, ProductOptionItem, ProductOptionItemPayload) -> Unit,
    onDelete: (ProductOptionGroup, ProductOptionItem) -> Unit,
    onMove: (ProductOptionGroup, ProductOptionItem, Int) -> Unit,
) {
    // Keyed on item, so a new item instance, such as one reloaded after a save, resets the fields
    // and discards unsaved edits.
    val name = remember(item) { mutableStateOf(item.name) }
    // A zero delta shows an empty field; any other value goes through money() with its "R$ "
    // prefix removed, so the field holds only the number.
    val price = remember(item) { mutableStateOf(if (item.priceDeltaCents == 0) "" else money(item.priceDeltaCents).removePrefix("R$ ").trim()) }
    val active = remember(item) { mutableStateOf(item.isActive) }
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The header shows the saved name and state, not the edited ones, so it changes only once
        // a save reloads the item.
        Text(item.name, color = if (item.isActive) TextMain else TextMuted, modifier = Modifier.weight(1f))
        // The first item cannot move up and the last cannot move down; with a single item, index 0
        // and lastIndex 0 disable both arrows.
        IconButton(onClick = { onMove(group, item, -1) }, enabled = index > 0) {
            Icon(Icons.Filled.KeyboardArrowUp, "Subir item")
        }
        IconButton(onClick = { onMove(group, item, 1) }, enabled = index < lastIndex) {
            Icon(Icons.Filled.KeyboardArrowDown, "Descer item")
        }
    }
    SmartTextField(name.value, { name.value = it }, "Nome do item", Icons.Filled.Edit)
    Spacer(Modifier.height(8.dp))
    SmartTextField(price.value, { price.value = it }, "Preco adicional", Icons.Filled.Payments, keyboardType = KeyboardType.Decimal)
    ToggleRow("Disponivel", active.value) { active.value = it }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Save trims the name, converts the price text through cents() and keeps the item's
        // sortOrder, so saving never changes its position.
        OutlinedButton(
            onClick = { onSave(group, item, ProductOptionItemPayload(name.value.trim(), cents(price.value), active.value, item.sortOrder)) },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(8.dp),
        ) {
            Icon(Icons.Filled.Save, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Salvar item")
        }
        // Delete has no confirmation step here; the group and item go straight to the caller.
        OutlinedButton(
            onClick = { onDelete(group, item) },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(8.dp),
        ) {
            Icon(Icons.Filled.Delete, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Apagar item")
        }
    }
}
