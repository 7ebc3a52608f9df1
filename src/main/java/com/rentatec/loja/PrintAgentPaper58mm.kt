package com.rentatec.loja

import androidx.compose.runtime.MutableState

import com.rentatec.loja.data.LocalPrinterConfig

internal class PrintAgentPaper58mm(
    private val printerDraft: MutableState<LocalPrinterConfig>
) : () -> Unit {
    override fun invoke() {
        // Choosing 58mm also turns openDrawer off; other draft fields are kept.
        printerDraft.value = printerDraft.value.copy(paperWidth = "58mm", openDrawer = false)
    }
}
