/*
 * Card content that asks the user to allow notifications and background execution so orders still
 * arrive while the app is closed, with one button for each of the two settings pages.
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

@Composable
fun ColumnScope.SettingsBackgroundCard(context: Context) {
    Text("Pedidos com app fechado", color = TextMain, fontWeight = FontWeight.Bold)
    Text("Para receber pedidos com o app fechado, permita notificacoes e execucao em segundo plano.", color = TextMuted)
    Spacer(Modifier.height(10.dp))
    // Each button's handler is a new object built on every recomposition with this context and
    // passed as onClick, so the context must outlive the card.
    OutlinedAction(
        "Notificacoes",
        Icons.Default.Notifications,
        onClick = OpenNotificationSettings(context)
    )
    OutlinedAction(
        "Bateria",
        Icons.Default.BatterySaver,
        onClick = OpenBatterySettings(context)
    )
}
