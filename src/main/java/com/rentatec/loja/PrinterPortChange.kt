/*
 * Keeps up to five digits of the typed port, so "123456" gives 12345, falls back to 9100 when no
 * digit remains, and clears testPassed.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.LocalPrinterConfig

internal class PrinterPortChange(
    private val printerDraft: MutableState<LocalPrinterConfig>,
) : (String) -> Unit {
    override fun invoke(portText: String) {
        printerDraft.value = printerDraft.value.copy(
            tcpPort = portText.filter { ch -> ch.isDigit() }.take(5).toIntOrNull() ?: 9100,
            testPassed = false,
        )
    }
}
