/*
 * Message settings screen. Five order-status texts are drafts seeded from the store, and three bot
 * texts are drafts seeded from the bot config. The text fields write the drafts, and one button
 * passes all eight MutableState objects, rather than their current values, to
 * SaveSystemMessagesAction.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentatec.loja.ui.MoreViewModel

/**
 * The customer order-status messages (from the store) and the WhatsApp bot texts (from the bot
 * config), saved together.
 */
@Composable
internal fun SystemMessagesScreen(vm: MoreViewModel) {
    // Both loads start once when the screen enters composition. Each source fills its own group of
    // fields when it arrives.
    LaunchedEffect(Unit) {
        vm.refreshStore()
        vm.refreshBot()
    }
    // Either value may be null before loading, and the matching fields then start empty.
    val store = vm.store.value.data
    val bot = vm.bot.value.data
    // Keyed on store, so a newly loaded store resets all five order messages and drops unsaved
    // edits to them.
    val reject = remember(store) { mutableStateOf(store?.orderRejectMessage.orEmpty()) }
    val preparing = remember(store) { mutableStateOf(store?.orderPreparingMessage.orEmpty()) }
    val readyForPickup = remember(store) { mutableStateOf(store?.orderReadyForPickupMessage.orEmpty()) }
    val outForDelivery = remember(store) { mutableStateOf(store?.orderOutForDeliveryMessage.orEmpty()) }
    val delivered = remember(store) { mutableStateOf(store?.orderDeliveredMessage.orEmpty()) }
    // Keyed on bot instead, so a bot reload resets only these three and leaves the order message
    // drafts alone.
    val menuTemplate = remember(bot) { mutableStateOf(bot?.menuTemplate.orEmpty()) }
    val pixTemplate = remember(bot) { mutableStateOf(bot?.pixTemplate.orEmpty()) }
    val closedMessage = remember(bot) { mutableStateOf(bot?.closedMessage.orEmpty()) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        SmartCard {
            Text("Mensagens do pedido", fontWeight = FontWeight.Bold, color = TextMain)
            // Each field writes straight into its draft. Nothing is saved until the button below
            // is pressed.
            SmartTextField(reject.value, { reject.value = it }, "Pedido recusado", Icons.Default.Message)
            SmartTextField(preparing.value, { preparing.value = it }, "Em preparo", Icons.Default.Message)
            SmartTextField(readyForPickup.value, { readyForPickup.value = it }, "Pronto para retirada", Icons.Default.Message)
            SmartTextField(outForDelivery.value, { outForDelivery.value = it }, "Saiu para entrega", Icons.Default.Message)
            SmartTextField(delivered.value, { delivered.value = it }, "Entregue", Icons.Default.Message)
        }
        SmartCard {
            Text("Robo WhatsApp", fontWeight = FontWeight.Bold, color = TextMain)
            SmartTextField(menuTemplate.value, { menuTemplate.value = it }, "Mensagem do cardapio", Icons.Default.Chat)
            SmartTextField(pixTemplate.value, { pixTemplate.value = it }, "Mensagem do Pix", Icons.Default.Chat)
            SmartTextField(closedMessage.value, SystemClosedMessageUpdater(closedMessage), "Mensagem de loja fechada", Icons.Default.Chat)
        }
        // The button sits outside both cards because one action saves the store texts and the bot
        // texts together.
        GreenButton(
            "Salvar mensagens",
            Icons.Default.Save,
            SaveSystemMessagesAction(vm, reject, preparing, readyForPickup, outForDelivery, delivered, menuTemplate, pixTemplate, closedMessage),
        )
    }
}
