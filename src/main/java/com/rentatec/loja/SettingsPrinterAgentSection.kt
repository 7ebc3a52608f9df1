/*
 * Shows the printer agent section: a heading, a hint and an outlined button. The button's click
 * runs OpenAgentDownloadAction with the supplied context to open the agent download link.
 */
package com.rentatec.loja

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.SettingsPrinterAgentSection(
    context: Context,
) {
    Text("Agente de impressao", fontWeight = FontWeight.Bold, color = TextMain)
    Text("Baixe o agente para manter a impressao automatica na loja.", color = TextMuted)
    Spacer(Modifier.height(12.dp))
    // A new action object is created on each recomposition, holding only the context.
    OutlinedAction(
        "Baixar para PC",
        Icons.Default.DesktopWindows,
        onClick = OpenAgentDownloadAction(context),
    )
}
