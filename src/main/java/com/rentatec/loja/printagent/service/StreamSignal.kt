package com.rentatec.loja.printagent.service

internal suspend fun PollingCoordinator.handleStreamSignal(signal: String) {
    // Every signal, health events included, counts as stream activity before filtering.
    markStreamActivity(signal)
    // Health events only keep the stream alive and never trigger a cycle.
    if (isHealthEvent(signal)) return
    if (!shouldProcessStreamEvent(signal)) {
        container.logger.info("SSE", "Evento ignorado: $signal")
        return
    }
    container.logger.info("SSE", "Evento recebido: $signal")
    updateStatus { it.copy(lastConnection = "Aguardando pedidos", statusMessage = "Evento recebido") }
    runCycle("stream")
}
