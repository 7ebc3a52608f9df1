/*
 * Renders the dashboard card body for the menu link: a bold title, then the link or a muted
 * placeholder when menuUrl is null. Only when a link exists does it add a row of two equal-width
 * outlined buttons. Both buttons get the same context and link through CopyMenuLinkAction and
 * ShareMenuLinkAction. The ColumnScope receiver means it must be called inside a column-style
 * container, as DashboardScreenItemContent does.
 */
package com.rentatec.loja

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.DashboardScreenCardContent(
    menuUrl: String?,
    context: Context
)
{
    Text("Link do cardapio", color = TextMain, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    // The colour follows the same null check as the text, so the placeholder shows in TextMuted
    // and a real link in TextSoft.
    Text(text = menuUrl ?: "Link indisponivel", color = if (menuUrl == null) TextMuted else TextSoft, style = MaterialTheme.typography.bodyMedium)
    // A null link drops both buttons, so neither action gets a null URL, and the smart cast passes
    // menuUrl as non-null below.
    if (menuUrl != null) {
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = CopyMenuLinkAction(context, menuUrl),
                modifier = Modifier.weight(1f).height(46.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = TextMain),
                content = { Text("Copiar link") }
            )
            OutlinedButton(
                onClick = ShareMenuLinkAction(context, menuUrl),
                modifier = Modifier.weight(1f).height(46.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = TextMain),
                content = { Text("Compartilhar") }
            )
        }
    }
}
