/*
 * Holds shared print-agent defaults, Portuguese labels for three setting types, and normalizers
 * that keep polling and feed-line settings valid.
 */
package com.rentatec.loja.printagent.model

const val DEFAULT_PRINTER_FEED_LINES = 4
const val DEFAULT_POLLING_INTERVAL_SECONDS = 5
val POLLING_INTERVAL_OPTIONS_SECONDS = listOf(3, 5, 10)

fun AgentType.toPtBr(): String = when (this) {
    AgentType.KITCHEN -> "Cozinha"
    AgentType.CASHIER -> "Caixa"
    AgentType.BOTH -> "Cozinha + Caixa"
}

fun PrintMode.toPtBr(): String = when (this) {
    PrintMode.TCP -> "TCP/IP"
    PrintMode.BLUETOOTH -> "Bluetooth"
    PrintMode.NOTIFICATION_ONLY -> "Sem impressora"
}

fun PrinterPaperSize.toPtBr(): String = when (this) {
    PrinterPaperSize.MM_80 -> "80 mm"
    PrinterPaperSize.MM_58 -> "58 mm"
}

/**
 * Any value outside the options, such as 7, becomes the default 5, not the nearest option.
 */
fun normalizePollingIntervalSeconds(value: Int): Int {
    return if (value !in POLLING_INTERVAL_OPTIONS_SECONDS) {
        DEFAULT_POLLING_INTERVAL_SECONDS
    } else {
        value
    }
}

/**
 * Clamps to 0..20, so -3 gives 0 and 25 gives 20.
 */
fun normalizePrinterFeedLines(value: Int): Int = value.coerceIn(0, 20)
