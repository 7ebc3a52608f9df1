/*
 * Shows the store's tables as a scrolling list of cards, read from MoreViewModel's tables state,
 * which holds an optional error and an optional list. The screen asks the view model to reload
 * once when it enters composition, then shows any error above the cards.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentatec.loja.ui.MoreViewModel

/** The salon tables with their status. */
@Composable
internal fun TablesScreen(vm: MoreViewModel) {
    LaunchedEffect(Unit) { vm.refreshTables() }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        vm.tables.value.error?.let { error -> item { Text(error, color = Danger) } }
        items(vm.tables.value.data.orEmpty(), key = { it.id }) { table ->
            SmartCard {
                // A table without a name is labelled "Mesa" plus its number.
                Text(table.name ?: "Mesa ${table.number}", fontWeight = FontWeight.Bold, color = TextMain)
                // Inactive always wins, even over an open session; an active table with a session
                // is "Ocupada"; otherwise the server status shows, or "Livre" when it is null.
                Text(if (!table.isActive) "Inativa" else if (table.currentSessionId != null) "Ocupada" else table.status ?: "Livre", color = TextMuted)
            }
        }
    }
}
