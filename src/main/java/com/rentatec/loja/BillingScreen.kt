/*
 * Shows the store's monthly charge and lets the owner create and copy a Pix payment, with all data
 * and actions coming from MoreViewModel. Opening the screen loads the billing. A visible Pix
 * starts polling, and leaving the screen stops it. The same value may arrive under several field
 * names, on the invoice or on the billing itself. Each shown value therefore takes the first
 * non-null candidate, and invoice fields come first.
 */
package com.rentatec.loja

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Pix
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentatec.loja.ui.MoreViewModel

/** The store's current charge from the platform, paid by Pix; polls while a Pix is shown until it is paid. */
@Composable
internal fun BillingScreen(vm: MoreViewModel) {
    val context = LocalContext.current
    LaunchedEffect(Unit) { vm.openBillingScreen() }
    // Keyed on the visibility flag, so polling starts each time the Pix becomes visible. This
    // effect never stops polling when the flag turns false; only the dispose below calls
    // stopBillingPolling.
    LaunchedEffect(vm.billingPixVisible.value) { if (vm.billingPixVisible.value) vm.startBillingPolling() }
    DisposableEffect(Unit) { onDispose { vm.stopBillingPolling() } }
    val billing = vm.billing.value.data
    val invoice = billing?.invoice
    val status = invoice?.status ?: billing?.status
    // Both PAID and OK count as paid. Any other status, or none at all, keeps the Pix card on
    // screen.
    val paid = status == "PAID" || status == "OK"
    // List order decides which code wins. A non-blank copiaECola on the invoice beats every other
    // field, and a billing-level code is used only when none of the invoice fields has one.
    val code = listOf(invoice?.copiaECola, invoice?.copyPaste, invoice?.efiCopiaECola, billing?.copiaECola, billing?.copyPaste)
        .firstOrNull { !it.isNullOrBlank() }
    val qr = listOf(invoice?.qrImageBase64, invoice?.efiQrImageBase64, invoice?.qrBase64, billing?.qrImageBase64, billing?.qrBase64)
        .firstOrNull { !it.isNullOrBlank() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        SmartCard {
            Text("Mensalidade", fontWeight = FontWeight.Bold, color = TextMain)
            // The elvis applies to the else branch: paid shows Pago, otherwise the raw status is
            // shown, or a dash when no status came at all.
            Text("Situacao: " + if (paid) "Pago" else status ?: "-", color = if (paid) Green else TextMain)
            (invoice?.amountCents ?: billing?.amountCents ?: billing?.monthlyFeeCents)?.let { Text("Valor: ${money(it)}", color = TextMain) }
            (invoice?.dueDateStr ?: invoice?.dueDate ?: billing?.dueDateStr ?: billing?.dueDate)?.let { Text("Vencimento: $it", color = TextMuted) }
            vm.billing.value.error?.let { Text(it, color = Danger) }
        }
        if (!paid) {
            SmartCard {
                OutlinedAction(
                    if (code == null) "Gerar Pix" else "Gerar novo Pix",
                    Icons.Default.Pix,
                    loading = vm.billing.value.loading,
                    onClick = { vm.createBillingCharge() }
                )
                // The QR and copy block needs both the view-model flag and a code. A QR that fails
                // to decode is simply left out while the text code still shows.
                if (vm.billingPixVisible.value && code != null) {
                    base64Image(qr)?.let { Image(it, contentDescription = "QR Code Pix", modifier = Modifier.size(220.dp)) }
                    Text("Pix copia e cola:", color = TextMuted)
                    Text(code, color = TextMain)
                    OutlinedAction("Copiar codigo", Icons.Default.ContentCopy, onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("Pix", code))
                    })
                }
            }
        }
    }
}
