/*
 * Lists the store's delivery areas from MoreViewModel, with a creation form on top and one
 * editable card per area. New areas go straight to createDeliveryArea as active and placed after
 * the highest existing sort order. Edits stay in per-card state until Salvar passes them, with the
 * whole list, to saveDeliveryAreaWithOrderSwap. Field changes go through small callback classes
 * instead of inline lambdas.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.rentatec.loja.data.model.DeliveryArea
import com.rentatec.loja.data.model.DeliveryAreaPayload
import com.rentatec.loja.ui.MoreViewModel

/**
 * The delivery areas: a form for a new one, then each area with name, fee, order, active, save
 * (swapping the order with the area that holds it) and delete.
 */
@Composable
internal fun DeliveryFeesScreen(vm: MoreViewModel) {
    LaunchedEffect(Unit) { vm.refreshDeliveryAreas() }
    val state = vm.deliveryAreas.value
    // A missing list renders as empty, so only the form shows until areas load.
    val areas = state.data.orEmpty()
    val newName = remember { mutableStateOf("") }
    val newFee = remember { mutableStateOf("") }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item {
            SmartCard {
                Text("Nova taxa de entrega", fontWeight = FontWeight.Bold, color = TextMain)
                SmartTextField(newName.value, DeliveryAreaNameChange(newName), "Novo bairro", Icons.Default.Place)
                SmartTextField(newFee.value, DeliveryAreaFeeChange(newFee), "Nova taxa (R$)", Icons.Default.AttachMoney, keyboardType = KeyboardType.Decimal)
                state.error?.let { Text(it, color = Danger) }
                GreenButton("Adicionar", Icons.Default.Add) {
                    vm.createDeliveryArea(
                        DeliveryAreaPayload(newName.value.trim(), cents(newFee.value), true, (areas.maxOfOrNull { it.sortOrder } ?: -1) + 1)
                    )
                    // The fields clear as soon as the request is issued, not when it succeeds, so
                    // any error appears only through state.error.
                    newName.value = ""
                    newFee.value = ""
                }
            }
        }
        // Keyed by id, so each editor keeps its own remembered state when areas are added, removed
        // or reordered.
        items(areas, key = { it.id }) { area -> DeliveryAreaEditor(vm, area, areas) }
    }
}

@Composable
private fun DeliveryAreaEditor(vm: MoreViewModel, area: DeliveryArea, areas: List<DeliveryArea>) {
    // Keyed on area, so a changed area object from the view model resets these draft fields to its
    // values.
    val nameState = remember(area) { mutableStateOf(area.name) }
    // Shown as money() output without the leading "R$ ". removePrefix removes it only when the
    // text starts with exactly that.
    val feeState = remember(area) { mutableStateOf(money(area.feeCents).removePrefix("R$ ")) }
    val activeState = remember(area) { mutableStateOf(area.isActive) }
    val sortOrderState = remember(area) { mutableStateOf(area.sortOrder.toString()) }
    SmartCard {
        SmartTextField(nameState.value, DeliveryAreaNameChange(nameState), "Bairro", Icons.Default.Place)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SmartTextField(feeState.value, DeliveryAreaFeeChange(feeState), "Taxa (R$)", Icons.Default.AttachMoney, Modifier.weight(1f), KeyboardType.Decimal)
            SmartTextField(sortOrderState.value, DeliveryAreaSortOrderChange(sortOrderState), "Ordem", Icons.Default.SwapVert, Modifier.weight(1f), KeyboardType.Number)
        }
        ToggleRow("Ativa", activeState.value, DeliveryAreaActiveChange(activeState))
        // The fee is parsed during composition and passed as a value. Name, active and sort order
        // are passed as their state objects instead.
        GreenButton(
            "Salvar",
            Icons.Default.Save,
            DeliveryAreaSaveAction(
                { vm.saveDeliveryAreaWithOrderSwap(it, areas) },
                area,
                feeState.value.parseBrazilianMoney(),
                nameState,
                activeState,
                sortOrderState,
            ),
        )
        OutlinedAction("Remover", Icons.Default.Delete, onClick = { vm.deleteDeliveryArea(area) })
    }
}
