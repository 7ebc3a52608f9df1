/*
 * Callback that sets the draft's paperSize to "58mm"; assigning a fresh copy to the MutableState
 * lets Compose observe the change.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

import com.rentatec.loja.data.LocalPrinterConfig

internal class PrintAgentPaper58mm(
    private val printerDraft: MutableState<LocalPrinterConfig>
) : () -> Unit {
    override fun invoke() {
        // Other draft fields are kept.
        printerDraft.value = printerDraft.value.copy(paperSize = "58mm")
    }
}
