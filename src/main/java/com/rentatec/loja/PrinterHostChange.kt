package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.LocalPrinterConfig

internal class PrinterHostChange(
    private val printerDraft: MutableState<LocalPrinterConfig>,
) : (String) -> Unit {
    override fun invoke(host: String) {
        // Trims the input and clears testPassed, so a changed host needs a new test.
        printerDraft.value = printerDraft.value.copy(tcpHost = host.trim(), testPassed = false)
    }
}
