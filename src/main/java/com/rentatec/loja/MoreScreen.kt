/*
 * Shows the "more" tab either as its list of entries or as one sub-screen, chosen by a string key
 * the caller owns. Each list entry is a small class that holds onScreenChange and is invoked in
 * the lazy item scope, so a tap asks the caller to set the key; the logout entry takes the app
 * view model instead. Every sub-screen shares the same MoreViewModel, and only the bot screen
 * receives onScreenChange.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentatec.loja.ui.AppViewModel
import com.rentatec.loja.ui.MoreViewModel

/**
 * screen "" is the list of entries; any other key shows that sub-screen under a back row.
 */
@Composable
fun MoreScreen(vm: MoreViewModel, app: AppViewModel, screen: String, onScreenChange: (String) -> Unit) {
    // The early return keeps the back row out of the list view.
    if (screen.isEmpty()) {
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            item { with(MoreScreenSettingsItem(onScreenChange)) { invoke() } }
            item { with(MoreScreenPaymentItem(onScreenChange)) { invoke() } }
            item { with(MoreScreenDeliveryFeesItem(onScreenChange)) { invoke() } }
            item { with(MoreScreenSystemMessagesItem(onScreenChange)) { invoke() } }
            item { with(MoreScreenPrintAgentItem(onScreenChange)) { invoke() } }
            item { with(MoreScreenTokensItem(onScreenChange)) { invoke() } }
            item { with(MoreScreenTablesItem(onScreenChange)) { invoke() } }
            item { with(MoreScreenChatItem(onScreenChange)) { invoke() } }
            item { with(MoreScreenFinanceItem(onScreenChange)) { invoke() } }
            item { with(MoreScreenNewsItem(onScreenChange)) { invoke() } }
            item { with(MoreScreenSupportCenterItem(onScreenChange)) { invoke() } }
            item { with(MoreScreenLogoutItem(app)) { invoke() } }
        }
        return
    }
    Column(Modifier.fillMaxSize()) {
        // Clearing the key returns to the list, the same thing system back does in MainShell.
        TextButton(onClick = { onScreenChange("") }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = TextMain)
            Spacer(Modifier.width(8.dp))
            Text("Voltar", color = TextMain)
        }
        // weight(1f) gives the sub-screen all the height left below the back row.
        Box(Modifier.weight(1f)) {
            // A key that matches no branch shows only the back row above an empty box.
            when (screen) {
                "settings" -> SettingsScreen(vm)
                "payment" -> PaymentScreen(vm)
                "deliveryFees" -> DeliveryFeesScreen(vm)
                "systemMessages" -> SystemMessagesScreen(vm)
                "printAgent" -> PrintAgentScreen(vm)
                "tokens" -> TokensScreen(vm)
                "tables" -> TablesScreen(vm)
                "bot" -> BotScreen(vm, onScreenChange)
                "billing" -> BillingScreen(vm)
                "news" -> NewsScreen(vm)
                "supportCenter" -> SupportCenterScreen()
            }
        }
    }
}
