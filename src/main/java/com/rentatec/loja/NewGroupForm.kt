/*
 * Renders an inline form for defining a new product option group and passes the result to a
 * callback supplied by the caller. Every field value lives in a MutableState passed in by the
 * caller, so the form keeps no state of its own and recomposes when those states change. Each
 * input writes its edits straight back into its state. The submit action reads all the states,
 * builds a payload, calls the callback and then resets every field. Content extends ColumnScope,
 * so it must be called inside a Column, which also supplies Modifier.weight.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Rule
import androidx.compose.material.icons.filled.Tune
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

/**
 * groups is read only for its size, which becomes the new group's sortOrder, so with three
 * existing groups the new one gets 3 and sorts after them.
 */
class NewGroupForm(
    private val groupName: MutableState<String>,
    private val groupType: MutableState<String>,
    private val groupRequired: MutableState<Boolean>,
    private val groupMin: MutableState<String>,
    private val groupMax: MutableState<String>,
    private val onCreateGroup: (ProductOptionGroupPayload) -> Unit,
    private val groups: List<ProductOptionGroup>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("Novo grupo", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        SmartTextField(
            value = groupName.value,
            onValueChange = { groupName.value = it },
            label = "Nome do grupo",
            icon = Icons.Default.Tune,
        )
        Spacer(Modifier.height(8.dp))
        SelectField(
            label = "Tipo",
            value = groupType.value,
            options = listOf("SINGLE" to "Unica escolha", "MULTI" to "Multipla escolha"),
            icon = Icons.Default.Rule,
            onValueChange = { groupType.value = it },
        )
        Spacer(Modifier.height(8.dp))
        ToggleRow(
            label = "Obrigatorio",
            checked = groupRequired.value,
            onCheckedChange = { groupRequired.value = it },
        )
        // The row splits its width equally between the two quantity fields because each has weight
        // 1f.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SmartTextField(
                value = groupMin.value,
                onValueChange = { groupMin.value = it.filter(Char::isDigit) },
                label = "Qtd. minima",
                keyboardType = KeyboardType.Number,
                icon = Icons.Default.Remove,
                modifier = Modifier.weight(1f)
            )
            SmartTextField(
                value = groupMax.value,
                onValueChange = { groupMax.value = it.filter(Char::isDigit) },
                label = "Qtd. maxima",
                keyboardType = KeyboardType.Number,
                icon = Icons.Default.Add,
                modifier = Modifier.weight(1f)
            )
        }
        Spacer(Modifier.height(8.dp))
        // The button stays disabled while the name is empty or only whitespace, so a blank name
        // cannot reach onCreateGroup.
        OutlinedAction(
            text = "Adicionar grupo",
            icon = Icons.Default.Add,
            enabled = groupName.value.isNotBlank(),
            onClick = {
                onCreateGroup(
                    ProductOptionGroupPayload(
                        name = groupName.value.trim(),
                        type = groupType.value,
                        required = groupRequired.value,
                        minSelect = groupMin.value.toIntOrNull() ?: 0,
                        maxSelect = groupMax.value.toIntOrNull() ?: 0,
                        sortOrder = groups.size,
                    )
                )
                groupName.value = ""
                groupType.value = "SINGLE"
                groupRequired.value = false
                groupMin.value = "0"
                groupMax.value = "0"
            }
        )
    }
}
