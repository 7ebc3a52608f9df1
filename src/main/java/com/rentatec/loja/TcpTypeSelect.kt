/*
 * Switches the draft to TCP transport and clears testPassed, keeping a positive stored port and
 * replacing zero or a negative port with 9100.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.LocalPrinterConfig

internal class TcpTypeSelect(
    private val printerDraft: MutableState<LocalPrinterConfig>,
) : () -> Unit {
    override fun invoke() {
        printerDraft.value = printerDraft.value.copy(
            mode = "TCP",
            tcpPort = printerDraft.value.tcpPort.takeIf { it > 0 } ?: 9100,
            testPassed = false,
        )
    }
}
