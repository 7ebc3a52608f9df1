/*
 * Manages print agents through MoreViewModel. Entering the screen reloads the agent list, and a
 * form card creates agents while each agent card calls back into the view model. Any token the
 * view model reveals stays in a dialog until it is dismissed, and dismissing it clears the token.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentatec.loja.ui.MoreViewModel

/** The store's print agents: create, rotate the token (shown once), switch on/off, delete. */
@Composable
internal fun TokensScreen(vm: MoreViewModel) {
    // Keyed on Unit, the reload runs once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { vm.refreshAgents() }
    // Kept with remember, the typed name survives recomposition but is lost when the screen leaves
    // composition.
    val newName = remember { mutableStateOf("") }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item {
            SmartCard {
                Text("Novo agente", fontWeight = FontWeight.Bold, color = TextMain)
                SmartTextField(newName.value, { newName.value = it }, "Nome do agente", Icons.Default.VpnKey)
                GreenButton("Criar agente", Icons.Default.Add) {
                    // Blank names send nothing, and the field is cleared either way; a valid name
                    // is trimmed first, so "  Caixa " is created as "Caixa".
                    if (newName.value.isNotBlank()) vm.createAgent(newName.value.trim())
                    newName.value = ""
                }
                // The agent list's error appears inside the form card, so it is visible even when
                // the list is empty.
                vm.agents.value.error?.let { Text(it, color = Danger) }
            }
        }
        // Keying by agent id keeps each card's identity when the list reloads or reorders.
        items(vm.agents.value.data.orEmpty(), key = { it.id }) { agent ->
            SmartCard {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(agent.name, fontWeight = FontWeight.Bold, color = TextMain, modifier = Modifier.weight(1f))
                    // The switch only reflects agent.isActive and does not flip on its own; it
                    // changes when the view model's toggle yields a new agent list.
                    Switch(checked = agent.isActive, onCheckedChange = { vm.toggleAgent(agent) })
                }
                // Only a masked form of the token is listed, and a null one shows as empty text.
                Text(agent.tokenMasked.orEmpty(), color = TextMuted)
                OutlinedAction("Gerar novo token", Icons.Default.Refresh, onClick = { vm.rotateAgentToken(agent) })
                OutlinedAction("Excluir", Icons.Default.Delete, onClick = { vm.deleteAgent(agent) })
            }
        }
    }
    // The dialog sits outside the LazyColumn and appears whenever revealedToken is non-null; both
    // dismissal paths clear it, which removes the dialog.
    vm.revealedToken.value?.let { token ->
        AlertDialog(
            onDismissRequest = { vm.clearRevealedToken() },
            title = { Text("Token do agente") },
            text = { Text("Copie agora, ele nao sera mostrado de novo:\n$token") },
            confirmButton = { TextButton(onClick = { vm.clearRevealedToken() }) { Text("OK") } }
        )
    }
}
