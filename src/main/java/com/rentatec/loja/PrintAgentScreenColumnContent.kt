/*
 * Renders the printer-agent settings section as a column of choices and actions bound to a draft
 * LocalPrinterConfig held in printerDraftState. Each option reads the draft to decide whether it
 * is selected and hands the state to a handler factory, so the user's choices edit the draft
 * rather than the saved config. The view model supplies three async results (paired Bluetooth
 * printers, token validation and print test), and their loading, data and error fields drive
 * spinners and messages. Saving is a separate final step, gated by canSaveMode and by the config
 * request's loading flag.
 */
package com.rentatec.loja

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.ui.MoreViewModel

/**
 * Takes the draft and the selected mode as MutableState so the handlers built here can write into
 * state that the caller owns. The context and the permission launcher are only passed on to the
 * listing, test-print and save handlers.
 */
@Composable
internal fun ColumnScope.PrintAgentScreenColumnContent(
    vm: MoreViewModel,
    canSaveMode: Boolean,
    printerDraftState: MutableState<LocalPrinterConfig>,
    context: Context,
    bluetoothPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    selectedModeState: MutableState<String>
) {
    Text(
        text = "Impressora deste aparelho",
        color = TextMain,
        fontWeight = FontWeight.Bold
    )
    Spacer(Modifier.height(8.dp))
    // The status text falls back in order: a blank address means no printer is chosen yet, then
    // the paired name is used, then the raw address. For example, an address with a blank name
    // shows the address.
    val status = when {
        printerDraftState.value.bluetoothAddress.isBlank() -> "Selecionar impressora pareada."
        printerDraftState.value.bluetoothName.isNotBlank() -> printerDraftState.value.bluetoothName
        else -> printerDraftState.value.bluetoothAddress
    }
    PrintAgentModeOption(
        label = "Bluetooth",
        description = status,
        selected = printerDraftState.value.mode == "BLUETOOTH",
        onClick = BluetoothTypeSelect(printerDraftState)
    )
    PrintAgentModeOption(
        label = "Rede / TCP",
        description = "IP da impressora e porta 9100.",
        selected = printerDraftState.value.mode == "TCP",
        onClick = TcpTypeSelect(printerDraftState)
    )
    Spacer(Modifier.height(8.dp))
    Text(
        text = "Tamanho do papel",
        color = TextMain,
        fontWeight = FontWeight.SemiBold
    )
    PrintAgentModeOption(
        label = "80mm",
        description = "Bobina larga.",
        selected = printerDraftState.value.paperSize == "80mm",
        onClick = PaperWidth80mmSelect(printerDraftState)
    )
    PrintAgentModeOption(
        label = "58mm",
        description = "Bobina compacta.",
        selected = printerDraftState.value.paperSize == "58mm",
        onClick = PrintAgentPaper58mm(printerDraftState)
    )
    Spacer(Modifier.height(8.dp))
    Text(
        text = "Fila do agente",
        color = TextMain,
        fontWeight = FontWeight.SemiBold
    )
    PrintAgentModeOption(
        label = "Cozinha",
        description = "Imprime pedidos da cozinha.",
        selected = printerDraftState.value.agentType == "KITCHEN",
        onClick = PrintAgentKitchen(printerDraftState)
    )
    PrintAgentModeOption(
        label = "Caixa + Cozinha",
        description = "Imprime cozinha e print-jobs de caixa/fechamento.",
        selected = printerDraftState.value.agentType == "BOTH",
        onClick = PrintAgentBoth(printerDraftState)
    )
    // Only "BLUETOOTH" shows the Bluetooth controls; any other mode value, including one that
    // matches neither option, shows the host and port fields.
    if (printerDraftState.value.mode == "BLUETOOTH") {
        Spacer(Modifier.height(8.dp))
        OutlinedAction(
            text = "Listar impressoras pareadas",
            icon = Icons.Default.Refresh,
            loading = vm.bluetoothPrinters.value.loading,
            onClick = PrintAgentBluetoothAction(context, bluetoothPermissionLauncher, vm)
        )
        // The error and the printer list are rendered independently, so both appear if the result
        // carries both.
        vm.bluetoothPrinters.value.error?.let { error ->
            Text(text = error, color = Danger)
        }
        // orEmpty turns the loop into a no-op while data is still null.
        for (printer in vm.bluetoothPrinters.value.data.orEmpty()) {
            PrintAgentModeOption(
                label = printer.name,
                description = printer.address,
                selected = printerDraftState.value.bluetoothAddress.equals(printer.address, ignoreCase = true),
                onClick = BluetoothPrinterPick(printer, vm, printerDraftState)
            )
        }
        // Comparing with true tells an empty list apart from null data, so the notice appears only
        // after a listing that returned no printers.
        if (vm.bluetoothPrinters.value.data?.isEmpty() == true) {
            Text(text = "Nenhuma impressora pareada encontrada.", color = TextMuted)
        }
    } else {
        Spacer(Modifier.height(8.dp))
        SmartTextField(
            value = printerDraftState.value.tcpHost,
            onValueChange = PrinterHostChange(printerDraftState),
            label = "IP da impressora",
            icon = Icons.Default.Wifi,
            keyboardType = KeyboardType.Uri
        )
        SmartTextField(
            value = printerDraftState.value.tcpPort.toString(),
            onValueChange = PrinterPortChange(printerDraftState),
            label = "Porta",
            icon = Icons.Default.Settings,
            keyboardType = KeyboardType.Number
        )
    }
    Spacer(Modifier.height(8.dp))
    SmartTextField(
        value = printerDraftState.value.agentToken,
        onValueChange = AgentTokenChange(printerDraftState),
        label = "Token do agente",
        icon = Icons.Default.VpnKey
    )
    // Validation stays disabled while the token is empty or only whitespace.
    OutlinedAction(
        text = "Validar token",
        icon = Icons.Default.CheckCircle,
        enabled = printerDraftState.value.agentToken.isNotBlank(),
        loading = vm.agentTokenTest.value.loading,
        onClick = TestAgentTokenClick(vm, printerDraftState)
    )
    vm.agentTokenTest.value.data?.let { message ->
        Text(text = message, color = Green)
    }
    vm.agentTokenTest.value.error?.let { error ->
        Text(text = error, color = Danger)
    }
    Spacer(Modifier.height(12.dp))
    OutlinedAction(
        text = "Testar impressao",
        icon = Icons.Default.Print,
        enabled = printerDraftState.value.hasValidPrinterTarget(),
        loading = vm.printerTest.value.loading,
        onClick = TestPrinterClick(vm, context, printerDraftState)
    )
    vm.printerTest.value.data?.let { message ->
        Text(text = message, color = Green)
    }
    vm.printerTest.value.error?.let { error ->
        Text(text = error, color = Danger)
    }
    // The hints are checked in order: a missing printer target is reported first, and the paper,
    // queue and token hint shows only when the target is valid but isValid is false.
    if (!printerDraftState.value.hasValidPrinterTarget()) {
        Text(text = "Configure uma impressora valida para liberar o teste.", color = TextMuted)
    } else if (!printerDraftState.value.isValid) {
        Text(text = "Informe papel, fila e token do agente para ativar o Android.", color = TextMuted)
    }
    Spacer(Modifier.height(12.dp))
    // Here only canSaveMode and the loading flag gate saving, so a second save can't start while a
    // printAgentConfig request is still pending.
    Button(
        onClick = SavePrintAgentModeClick(vm, context, selectedModeState, printerDraftState),
        modifier = Modifier.fillMaxWidth().height(50.dp),
        enabled = canSaveMode && !vm.printAgentConfig.value.loading,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Green)
    ) {
        Text("Salvar")
    }
}
