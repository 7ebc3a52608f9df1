package com.rentatec.loja.printagent.service

import android.net.ConnectivityManager
import android.util.Log
import com.rentatec.loja.printagent.AppContainer
import com.rentatec.loja.printagent.model.DashboardStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

object PollingCoordinator {
    private const val TAG = "EmbeddedPrintAgent"
    /**
     * Connected and sleeping both poll every 60 s, while degraded polls every 10 s.
     */
    private const val POLLING_INTERVAL_CONNECTED_MS = 60_000L
    private const val POLLING_INTERVAL_DEGRADED_MS = 10_000L
    private const val POLLING_INTERVAL_SLEEPING_MS = 60_000L
    private const val STREAM_INACTIVITY_TIMEOUT_MS = 90_000L
    private const val NETWORK_RECONNECT_DEBOUNCE_MS = 5_000L

    /**
     * backoffAttempt is reset to 0 by both startPolling and stopPolling.
     */
    private val STREAM_BACKOFF_DELAYS_MS = longArrayOf(
        1_000L, 2_000L, 5_000L, 10_000L, 30_000L, 60_000L
    )

    /**
     * The SupervisorJob keeps a failing child from cancelling this scope or the other coroutines
     * launched on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncMutex = Mutex()

    private var container: AppContainer? = null
    private var pollingJob: Job? = null
    @Volatile private var syncRunning: Boolean = false
    @Volatile private var pendingSync: Boolean = false
    @Volatile private var lastStreamEventAtMs: Long = 0L
    @Volatile private var streamReconnecting: Boolean = false
    @Volatile private var sseConnected: Boolean = false
    @Volatile private var backoffAttempt: Int = 0
    @Volatile private var lastNetworkReconnectAtMs: Long = 0L
    @Volatile private var lastLoggedPollingIntervalMs: Long = 0L
    // id da ultima rede validada (com internet confirmada).
    @Volatile private var currentValidatedNetworkId: String? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    @Volatile private var networkReconnectRequested: Boolean = false
    @Volatile private var notificationOnlyPrimed: Boolean = false
    // estado da internet validada e sinais de reconexao imediata para o loop.
    @Volatile private var hasValidatedInternet: Boolean = true
    /**
     * A conflated channel keeps at most one pending signal, so a burst of reconnect requests wakes
     * the loop only once, and trySend never suspends the caller.
     */
    private val reconnectSignals = Channel<Unit>(Channel.CONFLATED)

    private val _status = MutableStateFlow(DashboardStatus())
    val status: StateFlow<DashboardStatus> = _status

    fun initialize(container: AppContainer) {
        this.container = container
        registerNetworkMonitor()
        scope.launch {
            container.logger.info("PERMISSION", "Rede: ${networkManager.getNetworkSummary()}")
            if (!networkManager.hasFullPermission) {
                container.logger.warn("PERMISSION", "Permissão READ_PHONE_STATE ausente; identificação completa da rede fica indisponível")
            }

            val saved = configStore.load()
            // Polling starts only when the config is complete and the embedded agent is enabled. A
            // failed initial ping is logged but does not stop polling from starting.
            if (saved.isConfigured && saved.embeddedAgentEnabled) {
                container.logger.info("AGENTE", "Inicialização automática: agente embarcado habilitado")
                val poll = container.apiClient.checkPendingPrints()
                if (poll.isSuccess) {
                    container.logger.info("API", "Ping inicial /pending-prints OK")
                } else {
                    container.logger.warn("API", "Ping inicial falhou: ${poll.exceptionOrNull()?.message ?: "erro"}")
                }
                startPolling()
                runCycle("auto")
            } else {
                updateStatus { it.copy(isRunning = false, serviceState = "Configuração incompleta. Preencha URL, token, Companies, Printer e CNPJ.") }
            }
        }
    }

    fun isRunning(): Boolean = pollingJob?.isActive == true

    /**
     * Before initialize, this only updates the status and launches nothing.
     */
    fun startPolling() {
        if (container == null) {
            updateStatus {
                it.copy(
                    serviceState = "NAO_INICIALIZADO",
                    isRunning = false,
                    isPolling = false,
                    isSyncing = false,
                    lastMessage = "Agente não inicializado, aguardando boot.",
                    updatedAt = System.currentTimeMillis()
                )
            }
            return
        }
        // Only one polling loop runs at a time. Calling start again while it is active does
        // nothing, so the state reset below happens only on a fresh start.
        if (pollingJob?.isActive == true) return
        // These resets match stopPolling, so a new loop does not inherit backoff or stream state
        // from an earlier run.
        lastStreamEventAtMs = 0L
        currentValidatedNetworkId = null
        streamReconnecting = false
        sseConnected = false
        backoffAttempt = 0
        networkReconnectRequested = false
        notificationOnlyPrimed = false
        lastLoggedPollingIntervalMs = 0L
        refreshNetworkState()
        pollingJob = scope.launch {
            val service = container ?: return@launch
            service.logger.info("AGENTE", "Polling iniciado")
            Log.i(TAG, "Polling iniciado")

            while (true) {
                val intervalMs = pollingIntervalMsFor()
                // lastLoggedPollingIntervalMs is reset to 0 on start, so the first iteration logs
                // any non-zero interval. After that, a line is logged only when the interval
                // changes.
                if (intervalMs != lastLoggedPollingIntervalMs) {
                    lastLoggedPollingIntervalMs = intervalMs
                    val permission = service.printPermissionState()
                    val snapshot = service.networkManager.refreshSnapshot(
                        hasValidatedInternet()
                    )
                    service.logger.info(
                        "AGENTE",
                        "POLLING_INTERVAL_CHANGED | backendReachable=${networkManager.backendReachable} " +
                            "hardwareReady=${permission.hardwareReady} | ready=${permission.ready} " +
                            "interval_ms=$intervalMs | network_internet=${snapshot.internetValidated}"
                    )
                }
                // The wait comes before the cycle, so the loop's first cycle runs one interval
                // after start. initialize calls runCycle("auto") to cover that gap. Cancelling the
                // job while it waits here ends the loop.
                delay(intervalMs)
                // When the hardware is not ready, the cycle is skipped silently and the loop
                // simply waits for the next interval.
                if (!networkManager.hardwareReady) continue
                // A failing cycle is logged and shown in the status. The loop keeps running, so
                // one error does not stop polling.
                try {
                    // durante a reconexao SSE o ciclo e identificado como "sse-reconnect".
                    runCycle(if (streamReconnecting) "sse-reconnect" else "polling")
                } catch (error: Exception) {
                    service.logger.error("ERROR", "Erro inesperado no polling: ${error.message ?: "desconhecido"}")
                    updateStatus { it.copy(serviceState = "Erro no polling", lastMessage = "Erro inesperado: ${error.message ?: "desconhecido"}", isPolling = false, isSyncing = false) }
                }
            }
        }
    }

    fun stopPolling() {
        // The job field is cleared right away, so isRunning returns false even before the
        // cancelled coroutine finishes.
        pollingJob?.cancel()
        pollingJob = null
        currentValidatedNetworkId = null
        lastStreamEventAtMs = 0L
        streamReconnecting = false
        sseConnected = false
        backoffAttempt = 0
        networkReconnectRequested = false
        notificationOnlyPrimed = false
        updateStatus { it.copy(isRunning = false, isPolling = false, isSyncing = false, serviceState = "Service pausado. Configure para iniciar.", updatedAt = System.currentTimeMillis()) }
        if (container != null) {
            scope.launch { container?.logger?.info("AGENTE", "Polling parado") }
        }
    }

    /**
     * Returns a failure instead of throwing. runCatching also wraps any exception from the cycle.
     */
    suspend fun triggerSync(trigger: String = "manual"): Result<Unit> {
        val service = container ?: run {
            Log.w(TAG, "Ciclo ignorado ($trigger): coordinator nao inicializado")
            return Result.failure(IllegalStateException("Agente nao inicializado"))
        }
        return runCatching {
            service.logger.info("AGENTE", "Ciclo manual solicitado: $trigger")
            Log.i(TAG, "Ciclo manual solicitado: $trigger")
            runCycle(trigger)
            // se o ciclo veio de um evento 'fcm:' e o SSE esta desconectado,
            // forca reconexao imediata.
            if (trigger.startsWith("fcm:", ignoreCase = true) && !sseConnected) {
                requestImmediateReconnect("Firebase wake")
            }
        }
    }

    fun requestImmediateReconnect(reason: String) {
        // Requests made while no polling loop is active are dropped.
        if (pollingJob?.isActive != true) return
        val service = container ?: return
        // Força o cliente da API a descartar o stream SSE atual e reconectar.
        service.apiClient.forceReconnectStream()
        // Sinaliza o loop de reconexao para tentar de novo sem esperar.
        reconnectSignals.trySend(Unit)
        scope.launch {
            val current = container ?: return@launch
            val state = printPermissionState()
            val snapshot = networkManager.refreshSnapshot(hasValidatedInternet())
            current.logger.info(
                "AGENTE",
                "SSE_RECONNECT_IMMEDIATE | reason=$reason " +
                    "backendReachable=${networkManager.backendReachable} " +
                    "hardwareReady=${networkManager.hardwareReady}"
            )
            current.logger.info(
                "AGENTE",
                "DEGRADED_WAITING_REASON=$reason | backendReachable=${networkManager.backendReachable} " +
                    "hardwareReady=${networkManager.hardwareReady} | ready=${state.ready} " +
                    "state=degraded-impressora | network_internet=${snapshot.internetValidated}"
            )
        }
    }

    suspend fun testApiConnection(): Result<String> {
        val service = container ?: return Result.failure(IllegalStateException("Agente nao inicializado"))
        // also returns the API result unchanged. Status and logging are side effects only.
        return service.apiClient.testConnection().also { result ->
            val exception = result.exceptionOrNull()
            if (exception == null) {
                service.logger.info("API", "Conexao API OK")
                updateStatus { it.copy(apiConnected = true, lastMessage = "Conexao API OK") }
            } else {
                val message = exception.message ?: "Erro desconhecido"
                service.logger.error("API", "Falha API: $message")
                updateStatus { it.copy(apiConnected = false, lastMessage = "Falha API: ${exception.message ?: "Erro desconhecido"}") }
            }
        }
    }

    suspend fun testPrinterConnection(): Result<String> {
        val service = container ?: return Result.failure(IllegalStateException("Agente nao inicializado"))
        return service.printerGateway.testConnection().also { result ->
            val exception = result.exceptionOrNull()
            if (exception == null) {
                service.logger.info("PRINTER", result.getOrNull().orEmpty())
                updateStatus { it.copy(printerConnected = true, lastMessage = "Conexao impressora OK") }
            } else {
                service.logger.error("PRINTER", "Falha impressora: ${exception.message ?: "Erro desconhecido"}")
                // On failure the last status message is kept as it was.
                updateStatus { it.copy(printerConnected = false) }
            }
        }
    }
}
