/*
 * Shows and controls the store's WhatsApp robot through MoreViewModel, and decodes base64 images
 * for display. The screen refreshes the bot once when it enters composition and stops bot polling
 * when it leaves. The connect, status and disconnect actions appear only while the bot is enabled.
 * base64Image is also used by the billing screen to draw the Pix QR code.
 */
package com.rentatec.loja

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentatec.loja.ui.MoreViewModel

/** The WhatsApp robot: on/off, the QR to connect it (kept visible as the ViewModel rules), its state, disconnect. */
@Composable
internal fun BotScreen(vm: MoreViewModel, onScreenChange: (String) -> Unit) {
    LaunchedEffect(Unit) { vm.refreshBot() }
    DisposableEffect(Unit) { onDispose { vm.stopBotPolling() } }
    val bot = vm.bot.value.data
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        SmartCard {
            ToggleRow("Robo WhatsApp ativo", bot?.enabled ?: false) { vm.toggleBot(it) }
            Text("Status: " + (bot?.status ?: "-"), color = TextMain)
            bot?.connectedPhone?.let { Text("Numero: $it", color = TextMuted) }
            bot?.lastWebhookError?.let { Text(it, color = Danger) }
            vm.bot.value.error?.let { Text(it, color = Danger) }
        }
        if (bot?.enabled == true) {
            SmartCard {
                // The connect button hides only for the exact status CONNECTED. Any other value,
                // including an unknown one or a null status, keeps it visible.
                if (bot.status != "CONNECTED") {
                    OutlinedAction("Conectar (QR Code)", Icons.Default.QrCode, loading = vm.qrLoading.value, onClick = { vm.getBotQr() })
                }
                // Drawn whenever the bot data holds a decodable QR, whatever the status.
                base64Image(bot.qrBase64)?.let { Image(it, contentDescription = "QR Code", modifier = Modifier.size(240.dp)) }
                OutlinedAction("Atualizar status", Icons.Default.Refresh, onClick = { vm.refreshBot() })
                OutlinedAction("Desconectar", Icons.Default.LinkOff, onClick = { vm.disconnectBot() })
            }
        }
        SmartCard {
            Text("Mensagens do robo", fontWeight = FontWeight.Bold, color = TextMain)
            OutlinedAction("Editar modelos", Icons.Default.Message, onClick = { onScreenChange("systemMessages") })
        }
    }
}

/** A PNG or JPEG sent as base64 (with or without a data: prefix); null when it is not an image. */
internal fun base64Image(value: String?): ImageBitmap? {
    // Null or blank input returns null before any decoding is tried.
    if (value.isNullOrBlank()) return null
    // Everything after the first "base64," marker is decoded, so a data URL loses its header while
    // a bare base64 string stays whole. Invalid base64 throws inside runCatching and yields null.
    val bytes = runCatching { Base64.decode(value.substringAfter("base64,"), Base64.DEFAULT) }.getOrNull() ?: return null
    // BitmapFactory returns null for bytes that are not a supported image, and that null passes
    // straight through.
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}
