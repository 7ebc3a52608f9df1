package com.rentatec.loja.printagent.service

import android.util.Log
import com.rentatec.loja.printagent.model.AgentRuntimeState
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun PollingCoordinator.runPollingLoop() = coroutineScope {
    container.logger.info("AGENTE", "Agente iniciado")
    Log.i("EmbeddedPrintAgent", "Polling iniciado; SSE + safety poll ativos")
    setAgentState(AgentRuntimeState.STARTING, "Conectando", "Agente ativo")
    updateStatus(connectingStatus)
    while (isActive) {
        // Runs on every pass, including after offline waits and backoff, so jobs queued while
        // disconnected are fetched before the stream opens.
        runCycle("startup")
        // Safety polling runs alongside the stream and is cancelled and joined on both exit paths.
        val safetyJob = launch {
            runSafetyPolling()
        }
        if (!hasValidatedInternet) {
            setAgentState(AgentRuntimeState.SLEEPING, "Agente ativo", "Aguardando internet")
            container.logger.info("NETWORK", "Sem internet validada; agente em espera")
            // Returns after 60 s or earlier on a reconnect signal, then the whole startup pass
            // repeats.
            waitForReconnectSignal(60_000L)
            safetyJob.cancelAndJoin()
            continue
        }
        val streamResult = container.apiClient.streamJobSignals { signal -> handleStreamSignal(signal) }
        // Joining before the reconnect cycle keeps a safety cycle from running at the same time as
        // it.
        safetyJob.cancelAndJoin()
        if (!isActive) return@coroutineScope
        // A stream that ends without an exception also lands here with the fallback reason.
        val reason = streamResult.exceptionOrNull()?.message ?: "Falha no stream"
        // A stream canceled after a network change is an expected restart, not a failure
        val networkReconnectStop = networkReconnectRequested && reason.contains("Canceled", ignoreCase = true)
        sseConnected = false
        if (networkReconnectStop) {
            container.logger.info("SSE", "Stream reiniciado por mudanca de rede")
            Log.i("EmbeddedPrintAgent", "SSE reiniciado por mudanca de rede")
        } else {
            container.logger.error("SSE", reason)
            Log.e("EmbeddedPrintAgent", "SSE falhou: $reason")
            markStreamReconnect("Conexão instável")
        }
        // Catches jobs whose events arrived while the stream was down.
        runCycle("reconnect")
        clearReconnectFallbackState()
        val delayMs = nextBackoffDelayMs()
        setAgentState(AgentRuntimeState.BACKOFF, "Reconectando", "Reconectando automaticamente...")
        container.logger.info("SSE", "Motivo desconexao: $reason; proximo retry em ${delayMs / 1000}s")
        Log.i("EmbeddedPrintAgent", "SSE desconectado; retry em ${delayMs / 1000}s; motivo=$reason")
        waitForReconnectSignal(delayMs)
    }
}
