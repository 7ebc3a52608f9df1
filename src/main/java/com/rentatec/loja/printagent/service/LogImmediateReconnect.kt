/*
 * Records an immediate SSE reconnect attempt and its reason in the container logger and in logcat.
 */
package com.rentatec.loja.printagent.service

import android.util.Log

internal suspend fun logImmediateReconnect(reason: String) {
    PollingCoordinator.container.logger.info("SSE", "$reason; tentativa imediata de reconexao")
    Log.i("EmbeddedPrintAgent", "$reason; tentativa imediata de reconexao SSE")
}
