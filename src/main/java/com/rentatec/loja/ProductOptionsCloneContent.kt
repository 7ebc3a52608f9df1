/*
 * Renders the clone-options section: a source product picker, a mode picker and a button. Picks
 * write into the two shared MutableState holders through small handler objects. The button's
 * action reads both, calls onCloneGroups(sourceId, mode) and then clears the source, which
 * disables the button until another product is chosen. Handlers are remembered and keyed on what
 * they capture, so recompositions reuse them.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Rule
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentatec.loja.data.model.Product

internal class ProductOptionsCloneContent(
    private val cloneProducts: List<Product>,
    private val cloneSourceProductId: MutableState<String>,
    private val cloneMode: MutableState<String>,
    private val onCloneGroups: (String, String) -> Unit,
) {
    /**
     * This is a ColumnScope extension, so it must be called inside a Column with this instance in
     * scope, for example with(content) { invoke() }.
     */
    @Composable
    operator fun ColumnScope.invoke() {
                Text("Clonar opcionais", fontWeight = FontWeight.Bold)
                Text("Copie grupos e itens de outro produto.", color = TextMuted)
                Spacer(Modifier.height(8.dp))
                // Each option pairs a product's id with its name; the id is what gets stored and
                // later passed to onCloneGroups.
                SelectField(
                    label = "Produto de origem",
                    value = cloneSourceProductId.value,
                    options = cloneProducts.map { it.id to it.name },
                    icon = Icons.Default.ContentCopy,
                    onValueChange = remember(cloneSourceProductId) {
                        // Remembered on the state object so recompositions reuse one handler
                        // instead of creating a new one.
                        ProductOptionsCloneSourceChange(cloneSourceProductId)
                    },
                )
                Spacer(Modifier.height(8.dp))
                // The stored mode is the raw key, "replace" or "append", which becomes the second
                // argument of onCloneGroups.
                SelectField(
                    label = "Modo",
                    value = cloneMode.value,
                    options = listOf("replace" to "Substituir atuais", "append" to "Adicionar aos atuais"),
                    icon = Icons.Default.Rule,
                    onValueChange = remember(cloneMode) { ProductOptionsCloneModeChange(cloneMode) },
                )
                Spacer(Modifier.height(8.dp))
                // Enabled only while a source is chosen; the action clears the source after
                // firing, which disables the button again.
                OutlinedAction(
                    text = "Clonar opcionais",
                    icon = Icons.Default.ContentCopy,
                    enabled = cloneSourceProductId.value.isNotBlank(),
                    onClick = remember(onCloneGroups, cloneSourceProductId, cloneMode) {
                        // Also keyed on onCloneGroups, so a new callback from the caller replaces
                        // the cached action.
                        ProductOptionsCloneAction(
                            onCloneGroups = onCloneGroups,
                            cloneSourceProductId = cloneSourceProductId,
                            cloneMode = cloneMode,
                        )
                    },
                )
    }
}
