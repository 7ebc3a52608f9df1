/*
 * Logs an SSE connection through the coordinator's shared container logger.
 */
package com.rentatec.loja.printagent.service

internal suspend fun logStreamConnected() {
    PollingCoordinator.container.logger.info("SSE", "SSE conectado")
}
