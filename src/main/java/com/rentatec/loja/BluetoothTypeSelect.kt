package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.LocalPrinterConfig

internal class BluetoothTypeSelect(
    private val printerDraft: MutableState<LocalPrinterConfig>,
) : () -> Unit {
    override fun invoke() {
        // Switching transport clears testPassed; the TCP host and port are kept.
        printerDraft.value = printerDraft.value.copy(mode = "BLUETOOTH", testPassed = false)
    }
}
