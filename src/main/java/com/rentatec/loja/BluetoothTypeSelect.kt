package com.rentatec.loja

import com.rentatec.loja.data.LocalPrinterConfig

internal class BluetoothTypeSelect(
    private val printerDraft: androidx.compose.runtime.MutableState<LocalPrinterConfig>,
) : () -> Unit {
    override fun invoke() {
        // Switching transport clears testPassed; the TCP host and port are kept.
        printerDraft.value = printerDraft.value.copy(mode = "BLUETOOTH", testPassed = false)
    }
}
