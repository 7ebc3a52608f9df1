package com.rentatec.loja.ui

import android.content.Context
import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.printagent.print.EscPosFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MoreViewModel.testPrinter(config: LocalPrinterConfig, context: Context) {
    // Without a valid target nothing is built or sent, and the error replaces any earlier loading
    // or result state.
    if (!config.hasValidPrinterTarget()) {
        printerTest.value = UiState(error = "Configure uma impressora valida antes de testar.")
        return
    }
    printerTest.value = UiState(loading = true)
    val sample = EscPosFormatter().buildTestBytes(
        config.toAgentType(),
        if (config.mode == "BLUETOOTH") "Bluetooth" else "TCP/IP",
        config.toPaperSize(),
        true,
        true,
        4
    )
    // Only the send runs on the IO dispatcher; the test bytes are built on the caller's
    // dispatcher.
    val result = withContext(Dispatchers.IO) { testPrinterResult(config, context, sample) }
    // The return inside the inline onFailure leaves testPrinter, so a failed test never marks or
    // saves the config as tested.
    result.onFailure {
        printerTest.value = UiState(error = friendlyMessage(it, "Falha no teste de impressao."))
        return
    }
    // Mark the configuration as successfully tested
    val updated = config.copy(tested = true)
    // Saving is best effort; the UI is updated even if persisting fails
    runCatching { repo.saveLocalPrinterConfig(updated) }
    localPrinterConfig.value = UiState(data = updated)
    printerTest.value = UiState(data = "Teste enviado para a impressora.")
}
