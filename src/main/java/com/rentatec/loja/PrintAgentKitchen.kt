/*
 * Callback that replaces the printer draft with a copy whose agentType is "KITCHEN", keeping every
 * other field.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

import com.rentatec.loja.data.LocalPrinterConfig

internal class PrintAgentKitchen(
    private val printerDraft: MutableState<LocalPrinterConfig>
) : () -> Unit {
    override fun invoke() {
        printerDraft.value = printerDraft.value.copy(agentType = "KITCHEN")
    }
}
