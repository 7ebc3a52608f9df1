/*
 * Renders the editor for one product option group inside the caller's Column. It shows a header
 * with move buttons, fields for the group's name, type, required flag and min/max quantities, save
 * and delete buttons, the group's items in sorted order, and a form for a new item. The group
 * fields read and write MutableState holders owned by the caller, so their text survives
 * recomposition, and onSaveGroup is handed only to the save button's action. The new-item form
 * displays the given draft and passes it, together with the itemDrafts map, to each of its change
 * handlers.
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Rule
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.rentatec.loja.data.model.ProductOptionGroup
import com.rentatec.loja.data.model.ProductOptionGroupPayload
import com.rentatec.loja.data.model.ProductOptionItem
import com.rentatec.loja.data.model.ProductOptionItemPayload

/**
 * Takes groupIndex as this group's position in groups, because that index alone decides which move
 * buttons are enabled. Every change to groups or items leaves through the callback parameters.
 */
@Composable
internal fun ColumnScope.ProductOptionGroupEditorContent(
    group: ProductOptionGroup,
    groupIndex: Int,
    groups: List<ProductOptionGroup>,
    editName: MutableState<String>,
    editType: MutableState<String>,
    editRequired: MutableState<Boolean>,
    editMin: MutableState<String>,
    editMax: MutableState<String>,
    draft: ProductOptionItemPayload,
    itemDrafts: MutableState<Map<String, ProductOptionItemPayload>>,
    onSaveGroup: (ProductOptionGroup, ProductOptionGroupPayload) -> Unit,
    onDeleteGroup: (ProductOptionGroup) -> Unit,
    onMoveGroup: (ProductOptionGroup, Int) -> Unit,
    onCreateItem: (ProductOptionGroup, ProductOptionItemPayload) -> Unit,
    onSaveItem: (ProductOptionGroup, ProductOptionItem, ProductOptionItemPayload) -> Unit,
    onDeleteItem: (ProductOptionGroup, ProductOptionItem) -> Unit,
    onMoveItem: (ProductOptionGroup, ProductOptionItem, Int) -> Unit,
) {
    // With three groups, lastIndex is 2: index 0 enables only the down button and index 2 enables
    // only the up button. A single group enables neither.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(group.name, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // The move callbacks receive a direction, not a target index.
        IconButton(
            onClick = MoveGroupUpAction(onMoveGroup, group),
            enabled = groupIndex > 0,
        ) {
            GroupMoveUpIcon(groupIndex)
        }
        IconButton(
            onClick = MoveGroupDownAction(onMoveGroup, group),
            enabled = groupIndex < groups.lastIndex,
        ) {
            GroupMoveDownIcon(groupIndex, groups)
        }
    }
    SmartTextField(editName.value, EditNameChanged(editName), "Nome do grupo", Icons.Filled.Tune)
    Spacer(Modifier.height(8.dp))
    // Each pair couples the code that is kept in editType with the label that is shown for it.
    SelectField(
        "Tipo",
        editType.value,
        listOf("SINGLE" to "Unica escolha", "MULTI" to "Multipla escolha"),
        Icons.Filled.Rule,
        EditTypeChanged(editType),
    )
    Spacer(Modifier.height(8.dp))
    ToggleRow("Obrigatorio", editRequired.value, EditRequiredChanged(editRequired))
    // Min and max stay as raw text in their states. The number keyboard only shapes typing, so
    // other characters can still reach these states, for example by pasting.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        SmartTextField(
            editMin.value,
            EditMinChanged(editMin),
            "Qtd. minima",
            Icons.Filled.Remove,
            modifier = Modifier.weight(1f),
            keyboardType = KeyboardType.Number,
        )
        SmartTextField(
            editMax.value,
            EditMaxChanged(editMax),
            "Qtd. maxima",
            Icons.Filled.Add,
            modifier = Modifier.weight(1f),
            keyboardType = KeyboardType.Number,
        )
    }
    Spacer(Modifier.height(8.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Receives the state holders rather than their current values, so the action can read
        // whatever the fields hold at click time instead of values captured during this
        // composition.
        OutlinedButton(
            onClick = SaveGroupAction(onSaveGroup, group, editName, editType, editRequired, editMin, editMax),
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(8.dp),
        ) {
            Icon(Icons.Filled.Save, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Salvar grupo")
        }
        OutlinedButton(
            onClick = DeleteGroupAction(onDeleteGroup, group),
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(8.dp),
        ) {
            Icon(Icons.Filled.Delete, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Apagar grupo")
        }
    }
    Spacer(Modifier.height(12.dp))
    Text("Itens", fontWeight = FontWeight.Bold)
    // Ties in the comparator's order fall back to the item name, so two items with equal sort
    // order appear alphabetically. Because the sorted list has the same size as group.items,
    // lastIndex matches the last displayed position.
    group.items.sortedWith(ProductOptionItemSortOrderComparator().thenBy { it.name }).forEachIndexed { index, item ->
        OptionItemEditor(
            group = group,
            item = item,
            index = index,
            lastIndex = group.items.lastIndex,
            onSave = onSaveItem,
            onDelete = onDeleteItem,
            onMove = onMoveItem,
        )
    }
    Spacer(Modifier.height(8.dp))
    // Shows the draft's name, while its change handler also receives the group and the drafts map
    // alongside the current draft.
    SmartTextField(
        draft.name,
        ItemNameChanged(group, draft, itemDrafts),
        "Novo item",
        Icons.Filled.Add,
    )
    Spacer(Modifier.height(8.dp))
    // A zero delta is shown as an empty field instead of a formatted zero. Any other value is
    // shown as money's output with a leading "R$ " prefix removed and surrounding spaces trimmed.
    SmartTextField(
        value = if (draft.priceDeltaCents == 0) "" else money(draft.priceDeltaCents).removePrefix("R$ ").trim(),
        onValueChange = ItemPriceChanged(group, draft, itemDrafts),
        label = "Preco adicional",
        icon = Icons.Filled.Payments,
        keyboardType = KeyboardType.Decimal,
    )
    ToggleRow("Item ativo", draft.isActive, ItemAvailabilityChanged(group, draft, itemDrafts))
    // Stays disabled until the draft name contains a non-space character, so an empty or
    // whitespace-only name cannot be submitted.
    OutlinedAction(
        text = "Adicionar item",
        icon = Icons.Filled.Add,
        enabled = draft.name.isNotBlank(),
        onClick = CreateItemAction(onCreateItem, group, draft, itemDrafts),
    )
}
