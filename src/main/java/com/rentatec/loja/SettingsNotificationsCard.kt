/*
 * Card shown when notifications are off, explaining that new-order alerts need them and offering
 * one button that opens this app's notification settings.
 */
package com.rentatec.loja

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.SettingsNotificationsCard(context: Context) {
    Text("Notificacoes desativadas", color = TextMain, fontWeight = FontWeight.Bold)
    Text("Ative as notificacoes para receber alerta quando chegar pedido novo.", color = TextMuted)
    Spacer(Modifier.height(10.dp))
    // The handler uses the raw strings behind Settings.ACTION_APP_NOTIFICATION_SETTINGS and
    // Settings.EXTRA_APP_PACKAGE, so the settings screen opens for this package.
    // FLAG_ACTIVITY_NEW_TASK is set because the context may not be an Activity, and without the
    // flag startActivity throws in that case.
    OutlinedAction(
        "Abrir configuracoes",
        Icons.Default.Notifications,
        onClick = {
            // Opens the system notification settings page of this app
            val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    )
}
