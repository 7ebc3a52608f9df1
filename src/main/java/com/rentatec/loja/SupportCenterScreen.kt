/*
 * Support screen with one card holding two buttons. Each button's action is built from the card's
 * content scope and the current context. The column does not scroll.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The two WhatsApp support contacts. */
@Composable
internal fun SupportCenterScreen() {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        SmartCard {
            Text("Central de atendimento", fontWeight = FontWeight.Bold, color = TextMain)
            // this is the receiver that SmartCard gives its content, not the screen itself.
            OutlinedAction("Atendimento 1", Icons.Default.Chat, onClick = OpenSupportChatOneAction(this, context))
            OutlinedAction("Atendimento 2", Icons.Default.Chat, onClick = OpenSupportChatTwoAction(this, context))
        }
    }
}
