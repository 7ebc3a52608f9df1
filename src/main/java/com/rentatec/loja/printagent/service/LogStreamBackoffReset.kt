/*
 * Logs, under the SSE tag, that the stream connected and backoff was reset.
 */
package com.rentatec.loja.printagent.service

internal suspend fun logStreamBackoffReset() {
    PollingCoordinator.container.logger.info("SSE", "SSE conectado; backoff resetado")
}
