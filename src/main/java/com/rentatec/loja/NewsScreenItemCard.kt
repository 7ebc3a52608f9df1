/*
 * Lays out a news card's content from the given NewsItem as a bold title, a 4 dp gap and muted
 * body text.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.rentatec.loja.data.model.NewsItem

/** Conteudo do card de uma noticia na NewsScreen: titulo e corpo resumido. */
class NewsScreenItemCard(private val item: NewsItem) {
    @Composable
    fun ColumnScope.invoke() {
        Text(item.title, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // The body is capped at four lines and ends in an ellipsis when longer, so long news keeps
        // cards short; the title has no cap.
        Text(
            item.body,
            color = TextMuted,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis
        )
    }
}
