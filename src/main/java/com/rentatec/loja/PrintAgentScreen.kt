/*
 * Print-agent settings screen. The mode draft and the local printer draft are seeded from two
 * ViewModel configs. The mode card reads and writes selectedMode, and the printer card appears
 * only while that draft is ANDROID_DEVICE. Bluetooth printers are listed only after the permission
 * launcher reports a grant, and the last card is always shown.
 */
package com.rentatec.loja

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.ui.MoreViewModel

/**
 * The store's print-agent mode and, for ANDROID_DEVICE, the printer of this device. The drafts are
 * taken again from each config the ViewModel loads or saves.
 */
@Composable
internal fun PrintAgentScreen(vm: MoreViewModel) {
    val context = LocalContext.current
    LaunchedEffect(Unit) { vm.refreshPrintAgentConfig() }
    // Seeded from the loaded mode, or the empty string when no mode is loaded. A new config object
    // resets any unsaved choice.
    val selectedMode = remember(vm.printAgentConfig.value.data) { mutableStateOf(vm.printAgentConfig.value.data?.mode.orEmpty()) }
    // Falls back to a default LocalPrinterConfig while no local printer config is loaded.
    val printerDraft = remember(vm.localPrinterConfig.value.data) { mutableStateOf(vm.localPrinterConfig.value.data ?: LocalPrinterConfig()) }
    // A denied request does nothing. Only a grant loads the Bluetooth printer list.
    val bluetoothPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.loadBluetoothPrinters(context)
    }
    val requiresPrinter = selectedMode.value == "ANDROID_DEVICE"
    // Only these three values count as savable. An empty or unrecognised mode, such as the empty
    // string before a mode is picked, gives false.
    val canSaveMode = selectedMode.value in setOf("WINDOWS", "ANDROID_DEVICE", "NONE")
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        SmartCard {
            with(PrintAgentModeSection(selectedMode, requiresPrinter, canSaveMode, vm, context)) { Content() }
        }
        vm.printAgentConfig.value.error?.let { Text(it, color = Danger) }
        // Switching the draft away from ANDROID_DEVICE hides the printer card, but printerDraft
        // keeps its edits until the local printer config reloads.
        if (requiresPrinter) {
            SmartCard {
                PrintAgentScreenColumnContent(vm, canSaveMode, printerDraft, context, bluetoothPermissionLauncher, selectedMode)
            }
        }
        SmartCard { PrintAgentCardContent(context)(this) }
    }
}

/** One choice of a radio group: a label over its description. */
@Composable
internal fun PrintAgentModeOption(label: String, description: String, selected: Boolean, onClick: () -> Unit) {
    // Both the row and the RadioButton take onClick, so tapping anywhere on the option selects it.
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Column {
            Text(label, color = TextMain)
            Text(description, color = TextMuted)
        }
    }
}
