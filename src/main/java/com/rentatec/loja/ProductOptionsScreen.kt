/*
 * Option-group editor for one product. The group list comes sorted from the ViewModel's
 * optionGroups, and each lazy item keeps its own edit drafts keyed on its group. Every callback
 * passes the fixed product id pid, together with the group or item id, to a MenuViewModel call.
 * Screen-level states hold the per-group new-item drafts, the new-group form and the clone choice.
 */
package com.rentatec.loja

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentatec.loja.data.model.Product
import com.rentatec.loja.data.model.ProductOptionGroup
import com.rentatec.loja.data.model.ProductOptionItemPayload
import com.rentatec.loja.ui.MenuViewModel
import com.rentatec.loja.ui.compareByOptionGroupSortOrder
import com.rentatec.loja.ui.thenByOptionGroupName

/**
 * The option groups of one product (loaded by ProductOptionsOpener): each group's editor, the new
 * group form, and cloning the groups of another product. Back or the arrow returns to the menu.
 */
@Composable
internal fun ProductOptionsScreen(vm: MenuViewModel, product: Product, products: List<Product>, onBack: () -> Unit) {
    // Intercepts system back so that it calls onBack, like the arrow button.
    BackHandler(onBack = onBack)
    // Shown in the order moveOptionGroup uses to find neighbours.
    val groups = vm.optionGroups.value.data.orEmpty().sortedWith(compareByOptionGroupSortOrder().thenByOptionGroupName())
    // Map from group id to the unsaved new-item payload for that group. Keyed on product.id, so
    // opening another product starts with no drafts.
    val itemDrafts = remember(product.id) { mutableStateOf<Map<String, ProductOptionItemPayload>>(emptyMap()) }
    // The new-group form's fields have no key, so they keep their text across recompositions until
    // the screen leaves composition.
    val groupName = remember { mutableStateOf("") }
    val groupType = remember { mutableStateOf("SINGLE") }
    val groupRequired = remember { mutableStateOf(false) }
    // Min and max are kept as text for the fields, and both start at 0.
    val groupMin = remember { mutableStateOf("0") }
    val groupMax = remember { mutableStateOf("0") }
    // Empty until a source product is chosen. replace is the default clone mode.
    val cloneSourceProductId = remember { mutableStateOf("") }
    val cloneMode = remember { mutableStateOf("replace") }
    // Every callback below captures pid, so each one always targets this product.
    val pid = product.id
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") }
                Text("Opcionais: ${product.name}", fontWeight = FontWeight.Bold)
            }
            vm.message.value?.let { Text(it, color = Danger) }
            vm.optionGroups.value.error?.let { Text(it, color = TextMuted) }
        }
        // Item keys come from each group's id. This lets Compose keep the per-item remembered
        // drafts with the right group when the order changes.
        items(groups.size, key = ItemKeyAt(ProductOptionGroup::id, groups), contentType = DefaultContentType) { index ->
            val group = groups[index]
            // Keyed on the group object, so a reloaded group with changed fields resets these
            // drafts and drops unsaved edits.
            val editName = remember(group) { mutableStateOf(group.name) }
            val editType = remember(group) { mutableStateOf(group.type) }
            val editRequired = remember(group) { mutableStateOf(group.required) }
            val editMin = remember(group) { mutableStateOf(group.minSelect.toString()) }
            val editMax = remember(group) { mutableStateOf(group.maxSelect.toString()) }
            SmartCard {
                // A group with no entry in itemDrafts gets a fresh ProductOptionItemPayload built
                // from an empty string. The editor also receives the whole itemDrafts state.
                ProductOptionGroupEditorContent(
                    group, index, groups, editName, editType, editRequired, editMin, editMax,
                    draft = itemDrafts.value[group.id] ?: ProductOptionItemPayload(""),
                    itemDrafts = itemDrafts,
                    onSaveGroup = { g, payload -> vm.updateOptionGroup(pid, g.id, payload) },
                    onDeleteGroup = { g -> vm.deleteOptionGroup(pid, g.id) },
                    onMoveGroup = { g, direction -> vm.moveOptionGroup(pid, g.id, direction) },
                    onCreateItem = { g, payload -> vm.createOptionItem(pid, g.id, payload) },
                    onSaveItem = { g, item, payload -> vm.updateOptionItem(pid, g.id, item.id, payload) },
                    onDeleteItem = { g, item -> vm.deleteOptionItem(pid, g.id, item.id) },
                    onMoveItem = { g, item, direction -> vm.moveOptionItem(pid, g.id, item.id, direction) },
                )
            }
        }
        item {
            SmartCard {
                with(NewGroupForm(groupName, groupType, groupRequired, groupMin, groupMax, { vm.createOptionGroup(pid, it) }, groups)) { Content() }
            }
        }
        item {
            // The current product is filtered out of the clone sources, so a product cannot be
            // cloned from itself.
            val clone = ProductOptionsCloneContent(products.filter { it.id != pid }, cloneSourceProductId, cloneMode) { source, mode ->
                vm.cloneOptionGroups(pid, source, mode)
            }
            SmartCard { with(clone) { invoke() } }
        }
    }
}
