package com.rentatec.loja

import androidx.compose.runtime.MutableState

import com.rentatec.loja.data.LocalPrinterConfig

internal class PrintAgentBoth(
    private val printerDraft: MutableState<LocalPrinterConfig>
) : () -> Unit {
    override fun invoke() {
        // Only agentType changes to "BOTH"; every other draft field stays as it was.
        printerDraft.value = printerDraft.value.copy(agentType = "BOTH")
    }
}
