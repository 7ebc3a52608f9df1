/*
 * Lists the news held by MoreViewModel and fetches it on entry. A load error, when present, is the
 * first row, and each entry is drawn as a card.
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
import androidx.compose.ui.unit.dp
import com.rentatec.loja.ui.MoreViewModel

/** The platform's news; loading them marks them seen. */
@Composable
internal fun NewsScreen(vm: MoreViewModel) {
    // The Unit key runs the fetch once each time the screen enters composition, not on
    // recompositions.
    LaunchedEffect(Unit) { vm.refreshNews() }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        vm.news.value.error?.let { error -> item { Text(error, color = Danger) } }
        // Cards are keyed by news id, so each keeps its identity when the list reloads.
        items(vm.news.value.data.orEmpty(), key = { it.id }) { item ->
            SmartCard { with(NewsScreenItemCard(item)) { invoke() } }
        }
    }
}
