package com.rentatec.loja.printagent.service

import android.util.Log

/**
 * Integer division truncates: 2500 ms is logged as 2s, 999 ms as 0s.
 */
internal suspend fun logPollingInterval(intervalMs: Long) {
    PollingCoordinator.container.logger.info("AGENTE", "Polling interval atual: ${intervalMs / 1000}s")
    Log.i("EmbeddedPrintAgent", "Polling interval atual: ${intervalMs / 1000}s")
}
