package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.LocalPrinterConfig

internal class PaperWidth80mmSelect(
    private val printerDraft: MutableState<LocalPrinterConfig>,
) : () -> Unit {
    override fun invoke() {
        // Changing the paper width clears testPassed, so the printer must be tested again.
        printerDraft.value = printerDraft.value.copy(paperSize = "80mm", testPassed = false)
    }
}
