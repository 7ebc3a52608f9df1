/*
 * Holds the print agent's settings as one immutable value that kotlinx.serialization can read and
 * write. Every field has a default, so input that omits a key still decodes.
 */
package com.rentatec.loja.printagent.model

import kotlinx.serialization.Serializable

/**
 * As a data class, it compares equal only when every field matches. copy() returns a changed
 * config and leaves the original as it was.
 */
@Serializable
data class AgentConfig(
    val baseUrl: String = "https://orders-portal.example",
    val agentToken: String = "",
    val deviceId: String = "",
    val instanceName: String = "Loja 01",
    val agentType: AgentType = AgentType.KITCHEN,
    val enableMenuSentSound: Boolean = false,
    val printMode: PrintMode = PrintMode.TCP,
    val printerIp: String = "",
    val printerPort: Int = 9100,
    val bluetoothPrinterName: String = "",
    val bluetoothPrinterAddress: String = "",
    val printerPaperSize: PrinterPaperSize = PrinterPaperSize.MM_80,
    val printerCutEnabled: Boolean = true,
    val printerFeedEnabled: Boolean = true,
    val printerFeedLines: Int = DEFAULT_PRINTER_FEED_LINES,
    val pollingIntervalSeconds: Int = DEFAULT_POLLING_INTERVAL_SECONDS,
    val autoStartPolling: Boolean = true,
    val autoStartOnBoot: Boolean = true,
)
