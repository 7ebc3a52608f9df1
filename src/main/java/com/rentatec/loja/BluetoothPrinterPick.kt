package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.printagent.model.BluetoothPrinter
import com.rentatec.loja.ui.MoreViewModel

internal class BluetoothPrinterPick(
    private val printer: BluetoothPrinter,
    private val vm: MoreViewModel,
    private val printerDraft: MutableState<LocalPrinterConfig>,
) : () -> Unit {
    override fun invoke() {
        // Picking a device clears testPassed, because any earlier test applied to the previous
        // device.
        printerDraft.value = printerDraft.value.copy(bluetoothName = printer.name, bluetoothAddress = printer.address, testPassed = false)
        // Saves right away, unlike the field handlers, which only edit the draft.
        vm.saveLocalPrinterConfig(printerDraft.value)
    }
}
