/*
 * Body of a column-scoped card about running in the background. It shows a bold title and a muted
 * explanation, then two outlined actions. Each action's click handler is a callback object that
 * holds the context and opens either the notification settings or the battery settings. The text
 * is fixed, so the card has no state of its own.
 */
package com.rentatec.loja

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatterySaver
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class PrintAgentCardContent(private val context: Context) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text("Funcionamento em segundo plano", color = TextMain, fontWeight = FontWeight.Bold)
        Text(
            "Para receber pedidos com o app fechado, permita notificacoes e execucao em segundo plano.",
            color = TextMuted
        )
        // Puts 10 dp of space between the explanation and the action buttons.
        Spacer(Modifier.height(10.dp))
        // Each recomposition builds new callback objects, and every one of them captures the same
        // context.
        OutlinedAction("Notificacoes", Icons.Default.Notifications, onClick = OpenNotificationSettings(context))
        OutlinedAction("Bateria", Icons.Default.BatterySaver, onClick = OpenBatterySettings(context))
    }
}
