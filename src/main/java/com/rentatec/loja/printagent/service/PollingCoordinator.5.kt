package com.rentatec.loja.printagent.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.rentatec.loja.printagent.AppContainer
import com.rentatec.loja.printagent.model.AgentRuntimeState
import com.rentatec.loja.printagent.model.DashboardStatus
import com.rentatec.loja.printagent.model.PrintableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

object PollingCoordinator {

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal lateinit var container: AppContainer
    @Volatile
    internal var networkReconnectRequested = false

    private val _status = MutableStateFlow(DashboardStatus())

    @Volatile
    private var lastStreamEventAtMs: Long = 0L

    @Volatile
    private var backoffAttempt: Int = 0

    @Volatile
    private var lastNetworkReconnectAtMs: Long = 0L

    @Volatile
    private var streamReconnecting: Boolean = false

    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private var pollingJob: Job? = null

    @Volatile
    internal var sseConnected: Boolean = false

    /**
     * Records the job as printed without printing it, so it is handled once per key.
     */
    private suspend fun processNotificationOnlyJob(job: PrintableJob) {
        val key = notificationOnlyJobKey(job)
        val existing = container.stateStore.getProcessedItem(key)
        if (existing?.printed == true) {
            return
        }

        // Skip when another caller already holds this key; the finally below releases it even if
        // markPrinted throws.
        if (!container.stateStore.tryMarkProcessing(key)) {
            return
        }

        try {
            container.logger.info("AGENTE", "Pedido PRINTED ignorado no modo sem impressora: ${job.id}")
            container.stateStore.markPrinted(key)
            updateStatus {
                it.copy(
                    status = "Aguardando pedidos",
                    lastPrintedJobId = job.id,
                    lastError = null,
                )
            }
        } catch (error: Exception) {
            val message = error.message ?: "Erro inesperado"
            container.stateStore.markFailed(key, message)
            container.logger.error("AGENTE", "Erro inesperado no alerta ${job.id}: $message")
        } finally {
            container.stateStore.releaseProcessing(key)
        }
    }

    /**
     * Jobs sharing a printRequestId map to one key, so only the first of them is handled; the job
     * id is used only when printRequestId is null.
     */
    private fun notificationOnlyJobKey(job: PrintableJob): String =
        "notification-only:${job.printRequestId ?: job.id}"

    internal fun updateStatus(transform: (DashboardStatus) -> DashboardStatus) {
        _status.value = transform(_status.value)
    }

    internal fun markStreamActivity(eventName: String) {
        val now = System.currentTimeMillis()
        lastStreamEventAtMs = now
        streamReconnecting = false
        sseConnected = true
        networkReconnectRequested = false

        // Checked before backoffAttempt is reset below, so "restabelecida" is logged only when
        // leaving backoff.
        if (backoffAttempt != 0) {
            scope.launch {
                container.logger.info("AGENTE", "Conexao em tempo real restabelecida.")
            }
            Log.i("EmbeddedPrintAgent", "SSE conectado; backoff resetado")
        } else if (eventName.equals("agent.ready", ignoreCase = true)) {
            scope.launch { container.logger.info("AGENTE", "Conexao em tempo real iniciada.") }
            Log.i("EmbeddedPrintAgent", "SSE conectado")
        }
        backoffAttempt = 0

        // Any event refreshes the timestamp and clears backoff, but only health events set
        // CONNECTED.
        if (!isHealthEvent(eventName)) {
            return
        }

        setAgentState(AgentRuntimeState.CONNECTED, "Aguardando pedidos")
    }

    internal fun markStreamReconnect(message: String) {
        streamReconnecting = true
        sseConnected = false
        updateStatus {
            it.copy(
                status = "Reconectando",
                apiStatus = "Reconectando",
                sseConnected = false,
                lastError = message,
            )
        }
    }

    internal fun clearReconnectFallbackState() {
        streamReconnecting = false

        // A healthy stream keeps its current status; only a stale one is shown as polling.
        if (isStreamHealthy()) {
            return
        }

        updateStatus {
            it.copy(status = "Polling ativo", apiStatus = resolveApiStatus(), lastError = null)
        }
    }

    // The stream counts as healthy while its last event is at most 90 s old.
    private fun isStreamHealthy(nowMs: Long = System.currentTimeMillis()): Boolean {
        val lastEventAtMs = lastStreamEventAtMs
        // Zero means no stream event has been seen yet.
        if (lastEventAtMs <= 0L) {
            return false
        }

        return (nowMs - lastEventAtMs) <= 90_000L
    }

    /**
     * The order matters: a reconnect in progress wins over a recent event, and polling is reported
     * only when the stream is neither.
     */
    private fun resolveApiStatus(nowMs: Long = System.currentTimeMillis()): String = when {
        streamReconnecting -> "Reconectando"
        isStreamHealthy(nowMs) -> "Aguardando pedidos"
        pollingJob?.isActive == true -> "Polling ativo"
        else -> "Nao testado"
    }

    internal fun isHealthEvent(eventName: String): Boolean =
        eventName.equals("ping", ignoreCase = true) ||
            eventName.equals("heartbeat", ignoreCase = true) ||
            eventName.equals("agent.ready", ignoreCase = true)

    private fun registerNetworkMonitor() {
        // Registers at most once; later calls return here.
        if (networkCallback != null) {
            return
        }

        val manager = container.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                requestStreamReconnectForNetworkChange("Rede disponivel; reconectando em tempo real.")
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                // This can fire repeatedly for one network; the 5 s throttle absorbs the repeats.
                val connectedToInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                if (connectedToInternet) {
                    requestStreamReconnectForNetworkChange("Conectividade restabelecida; reconectando em tempo real.")
                }
            }

            override fun onLost(network: Network) {
                scope.launch {
                    container.logger.warn("AGENTE", "Conectividade perdida. Aguardando nova rede para reconectar.")
                }
            }
        }

        // The fields are assigned only after registration succeeds, so after a failure
        // networkCallback stays null and a later call can try again.
        runCatching {
            manager.registerDefaultNetworkCallback(callback)
            connectivityManager = manager
            networkCallback = callback
        }.onFailure { error ->
            scope.launch {
                container.logger.warn("AGENTE", "Monitor de rede indisponivel: ${error.message ?: "erro desconhecido"}.")
            }
        }
    }

    internal fun requestStreamReconnectForNetworkChange(reason: String) {
        if (pollingJob?.isActive != true) {
            return
        }

        // Only a healthy stream is forced to reconnect; one already reconnecting or stale is left
        // alone.
        if (streamReconnecting || !isStreamHealthy()) {
            return
        }

        // At most one network-triggered reconnect every 5 s.
        val nowMs = System.currentTimeMillis()
        if (nowMs - lastNetworkReconnectAtMs < 5_000L) {
            return
        }

        // Stamped before forceReconnectStream is called, so a rejected attempt also starts the 5 s
        // window.
        lastNetworkReconnectAtMs = nowMs

        val reconnectAccepted = container.apiClient.forceReconnectStream()
        if (!reconnectAccepted) {
            return
        }

        // These flags change only when the client accepted the reconnect, so a refused request
        // leaves the status untouched.
        networkReconnectRequested = true
        scope.launch {
            container.logger.warn("AGENTE", reason)
        }
        markStreamReconnect("Reconectando automaticamente...")
    }

}
