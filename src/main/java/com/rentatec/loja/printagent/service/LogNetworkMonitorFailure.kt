/*
 * Logs a failed network monitor registration, with fallback text when the error message is null.
 */
package com.rentatec.loja.printagent.service

internal suspend fun logNetworkMonitorFailure(error: Throwable) {
    PollingCoordinator.container.logger.error("NETWORK", "Falha ao registrar monitor de rede: ${error.message ?: "erro desconhecido"}")
}
