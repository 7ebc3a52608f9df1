package com.rentatec.loja

import com.rentatec.loja.data.LocalPrinterConfig

internal class PrinterHostChange(
    private val printerDraft: androidx.compose.runtime.MutableState<LocalPrinterConfig>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Trims the input and clears testPassed, so a changed host needs a new test.
        printerDraft.value = printerDraft.value.copy(tcpHost = it.trim(), testPassed = false)
    }
}
