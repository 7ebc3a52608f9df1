/*
 * Logs a network-change stream renewal to the container logger only, not to logcat.
 */
package com.rentatec.loja.printagent.service

internal suspend fun logStreamReconnectForNetworkChange(reason: String) {
    PollingCoordinator.container.logger.info("NETWORK", "$reason; renovando stream SSE")
}
