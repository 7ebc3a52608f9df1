/*
 * Payment and delivery settings screen. The payment switches write into one local PaymentSettings
 * draft through toggle callbacks that all share the same MutableState, and only the save button
 * hands that draft to the ViewModel. The free-delivery switch has no draft and calls the ViewModel
 * on every change.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentatec.loja.data.model.PaymentSettings
import com.rentatec.loja.ui.MoreViewModel

/**
 * "Entrega / Pagamento": the payment toggles on a draft saved together, and free delivery
 * without neighbourhood, saved at once.
 */
@Composable
internal fun PaymentScreen(vm: MoreViewModel) {
    // Runs once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        vm.refreshPayment()
        vm.refreshStore()
    }
    val loaded = vm.payment.value.data
    // Keyed on the loaded object, so each new settings value from the ViewModel replaces the draft
    // and drops unsaved toggles. Before the first load the draft holds PaymentSettings() defaults.
    val settings = remember(loaded) { mutableStateOf(loaded ?: PaymentSettings()) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        SmartCard {
            Text("Pagamento", fontWeight = FontWeight.Bold, color = TextMain)
            // New toggle objects are built on every recomposition, but each one wraps the same
            // settings state, so a tap always edits the current draft.
            ToggleRow("Pix", settings.value.acceptPix, PaymentPixToggle(settings))
            ToggleRow("Cartao", settings.value.acceptCard, PaymentCardToggle(settings))
            ToggleRow("Troco no dinheiro na entrega", settings.value.requireChangeForCash, PaymentChangeForCashToggle(settings))
            ToggleRow("Dinheiro no balcao", settings.value.acceptCash, PaymentCashToggle(settings))
            GreenButton("Salvar pagamento", Icons.Default.Save, SavePaymentAction(vm, settings))
        }
        SmartCard {
            Text("Entrega", fontWeight = FontWeight.Bold, color = TextMain)
            // Reads the store directly. The switch shows off until the store has loaded, and each
            // change is saved at once rather than with the payment button.
            ToggleDescriptionRow(
                "Entrega gratis sem bairro",
                "Quando o bairro do cliente nao esta cadastrado, a entrega sai sem taxa.",
                vm.store.value.data?.freeDeliveryWithoutNeighborhood ?: false,
                { vm.saveFreeDeliveryWithoutNeighborhood(it) },
            )
        }
    }
}
