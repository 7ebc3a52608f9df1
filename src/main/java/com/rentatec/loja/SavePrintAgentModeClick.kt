package com.rentatec.loja

import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.ui.MoreViewModel

internal class SavePrintAgentModeClick(
    private val vm: MoreViewModel,
    private val context: android.content.Context,
    private val selectedMode: androidx.compose.runtime.MutableState<String>,
    private val printerDraft: androidx.compose.runtime.MutableState<LocalPrinterConfig>,
) : () -> Unit {
    override fun invoke() {
        // Saves the mode together with the current printer draft. The section's own save button
        // passes null instead.
        vm.savePrintAgentMode(selectedMode.value, context, printerDraft.value)
    }
}
