/*
 * Runs the print agent's work loop as one process-wide coordinator. A streaming connection
 * delivers signals and a safety poll runs beside it, and both lead into runCycle, which fetches
 * pending jobs and then claims, prints and acknowledges each one. runPollingLoop reopens the
 * stream after growing backoff delays and can be woken early through a conflated channel fed by
 * requestImmediateReconnect. A network callback and stream events update shared volatile flags,
 * and these flags choose the poll interval and the status text. Every outcome is published as a
 * DashboardStatus StateFlow through updateStatus, and initialize must run before startPolling.
 */
package com.rentatec.loja.printagent.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.rentatec.loja.printagent.AppContainer
import com.rentatec.loja.printagent.model.AgentRuntimeState
import com.rentatec.loja.printagent.model.AgentType
import com.rentatec.loja.printagent.model.DashboardStatus
import com.rentatec.loja.printagent.model.JobSource
import com.rentatec.loja.printagent.model.MenuAlert
import com.rentatec.loja.printagent.model.PrintMode
import com.rentatec.loja.printagent.model.PrintableJob
import com.rentatec.loja.printagent.model.normalizePrinterFeedLines
import com.rentatec.loja.printagent.model.toPtBr
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A singleton holds all coordinator state, so the process tracks at most one polling loop, through
 * pollingJob.
 */
object PollingCoordinator {
    private const val TAG = "EmbeddedPrintAgent"
    private const val POLLING_INTERVAL_CONNECTED_MS = 60_000L
    private const val POLLING_INTERVAL_DEGRADED_MS = 10_000L
    private const val POLLING_INTERVAL_SLEEPING_MS = 60_000L
    /**
     * Maximum age of the last stream event. Beyond it, isStreamHealthy reports false, which also
     * moves the safety poll to the shorter interval and changes the idle status text.
     */
    private const val STREAM_INACTIVITY_TIMEOUT_MS = 90_000L
    private const val NETWORK_RECONNECT_DEBOUNCE_MS = 5_000L
    /**
     * These are the only two texts toUserNetworkMessage returns.
     */
    private const val STREAM_FAILURE_MESSAGE = "Erro ao conectar ao servidor"
    private const val NO_INTERNET_MESSAGE = "Sem conexão com a internet"
    private const val SSE_POLLING_INTERVAL_MS = 60_000L
    private const val POLLING_ONLY_INTERVAL_MS = 10_000L
    /**
     * shouldProcessStreamEvent compares these event names case-insensitively to decide whether a
     * stream event starts a cycle.
     */
    private const val DOMAIN_ORDER_READY = "order.ready"
    private const val DOMAIN_ORDER_PRINTED = "order.printed"
    private const val DOMAIN_ORDER_UPDATED = "order.updated"
    private const val DOMAIN_MENU_READY = "menu-sent.ready"
    private const val DOMAIN_PRINT_JOB_READY = "print-job.ready"

    /**
     * Reconnect delays indexed by backoffAttempt. nextBackoffDelayMs climbs the list and then
     * stays on the last entry, so failed streams wait 1 s, 2 s, 5 s, 10 s, 30 s, and then 60 s for
     * every further failure until a stream event resets the index.
     */
    private val STREAM_BACKOFF_DELAYS_MS = longArrayOf(
        1_000L, 2_000L, 5_000L, 10_000L, 30_000L, 60_000L
    )

    /**
     * SupervisorJob keeps one failed launch, such as a log write or state save, from cancelling
     * the scope and with it the polling loop. The IO dispatcher suits the blocking stream read.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards only syncRunning and pendingSync. It is held for the flag checks but never across a
     * whole cycle, so a new trigger never waits for printing to finish.
     */
    private val syncMutex = Mutex()

    /**
     * Set by initialize. Public entry points check isInitialized first, while the loop extension
     * functions assume it is already set.
     */
    internal lateinit var container: AppContainer
    /**
     * Non-null and active while the loop runs. isRunning, requestImmediateReconnect and
     * resolveApiStatus decide from its isActive.
     */
    private var pollingJob: Job? = null
    /**
     * True while some caller of runCycle is executing cycles. Other callers then only set
     * pendingSync.
     */
    @Volatile private var syncRunning: Boolean = false
    /**
     * Set by triggers that arrive while a cycle runs. It causes exactly one more pass, however
     * many triggers came in.
     */
    @Volatile private var pendingSync: Boolean = false
    /**
     * Wall-clock time of the last stream event. It is 0 after start or stop, and 0 makes
     * isStreamHealthy false.
     */
    @Volatile private var lastStreamEventAtMs: Long = 0L
    /**
     * Set by markStreamReconnect and cleared by any stream event or by
     * clearReconnectFallbackState. While true, resolveApiStatus reports "Reconectando" and
     * network-change reconnects are skipped.
     */
    @Volatile private var streamReconnecting: Boolean = false
    @Volatile internal var sseConnected: Boolean = false
    /**
     * Index into STREAM_BACKOFF_DELAYS_MS. Any stream event resets it to 0, so the next failure
     * waits only 1 s again.
     */
    @Volatile private var backoffAttempt: Int = 0
    /**
     * Time of the last accepted network-change reconnect, used for the 5 s debounce.
     */
    @Volatile private var lastNetworkReconnectAtMs: Long = 0L
    /**
     * The interval is logged only when it changes. Resetting this to 0 at start guarantees the
     * first interval gets logged.
     */
    @Volatile private var lastLoggedPollingIntervalMs: Long = 0L
    // id da ultima rede validada (com internet confirmada).
    @Volatile internal var currentValidatedNetworkId: String? = null
    /**
     * Kept only when callback registration succeeded. A non-null networkCallback makes
     * registerNetworkMonitor return at once.
     */
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set when a network change forced the stream closed, so the loop treats the following
     * "Canceled" stream end as a planned restart. Stream activity, start and stop clear it.
     */
    @Volatile internal var networkReconnectRequested: Boolean = false
    /**
     * False until a notification-only cycle has stored the existing backlog as known. Any cycle in
     * another mode resets it, so switching back to notification-only primes again.
     */
    @Volatile private var notificationOnlyPrimed: Boolean = false
    // estado da internet validada e sinais de reconexao imediata para o loop.
    @Volatile internal var hasValidatedInternet: Boolean = true
    /**
     * CONFLATED keeps at most one pending signal, so several requests during one wait wake the
     * loop only once. trySend never suspends the caller.
     */
    private val reconnectSignals = Channel<Unit>(Channel.CONFLATED)

    private val _status = MutableStateFlow(DashboardStatus())
    val status: StateFlow<DashboardStatus> = _status

    /**
     * The container is assigned first because registerNetworkMonitor reads container.appContext.
     * The init log runs in a coroutine since this function cannot suspend.
     */
    fun initialize(container: AppContainer) {
        this.container = container
        registerNetworkMonitor()
        scope.launch { logInitialized(container) }
    }

    fun isRunning(): Boolean = pollingJob?.isActive == true

    /**
     * Ignored while a loop is active. Otherwise it clears all per-run stream and network flags,
     * reads the current network once, and launches runPollingLoop on the IO scope.
     */
    fun startPolling() {
        if (!::container.isInitialized) {
            updateStatus(NotConfiguredStatusUpdate)
            return
        }
        if (pollingJob?.isActive == true) return
        lastStreamEventAtMs = 0L
        currentValidatedNetworkId = null
        streamReconnecting = false
        sseConnected = false
        backoffAttempt = 0
        networkReconnectRequested = false
        notificationOnlyPrimed = false
        lastLoggedPollingIntervalMs = 0L
        // This must run before the launch, because runPollingLoop checks hasValidatedInternet
        // right after its first cycle.
        refreshNetworkState()
        pollingJob = scope.launch { runPollingLoop() }
    }

    /**
     * Cancels the loop, which also cancels its safety poller child, then resets the same flags
     * startPolling resets and shows the stopped status.
     */
    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
        currentValidatedNetworkId = null
        lastStreamEventAtMs = 0L
        streamReconnecting = false
        sseConnected = false
        backoffAttempt = 0
        networkReconnectRequested = false
        notificationOnlyPrimed = false
        updateStatus(StoppedStatusUpdate)
        if (::container.isInitialized) {
            // The stream's blocking read ignores the cancel above; closing the call ends it.
            container.apiClient.forceReconnectStream()
            // Launched because stopPolling is not a suspend function.
            scope.launch { container.logger.info("AGENTE", "Polling parado") }
        }
    }

    /**
     * Runs a cycle from outside the loop. Anything the cycle throws comes back as Result.failure
     * instead of propagating to the caller.
     */
    suspend fun triggerSync(trigger: String = "manual"): Result<Unit> {
        if (!::container.isInitialized) {
            Log.w(TAG, "Ciclo ignorado ($trigger): coordinator nao inicializado")
            return Result.failure(IllegalStateException("Agente nao inicializado"))
        }
        return runCatching {
            container.logger.info("AGENTE", "Ciclo manual solicitado: $trigger")
            Log.i(TAG, "Ciclo manual solicitado: $trigger")
            runCycle(trigger)
            // se o ciclo veio de um evento 'fcm:' e o SSE esta desconectado,
            // forca reconexao imediata.
            if (trigger.startsWith("fcm:", ignoreCase = true) && !sseConnected) {
                requestImmediateReconnect("Firebase wake")
            }
        }
    }

    /**
     * Does nothing unless the loop is active. Closing the stream makes streamJobSignals return,
     * and the queued signal ends the backoff wait that follows, so the loop reconnects without
     * delay. If the loop is already waiting, the signal alone wakes it.
     */
    fun requestImmediateReconnect(reason: String) {
        if (pollingJob?.isActive != true) return
        // Força o cliente da API a descartar o stream SSE atual e reconectar.
        container.apiClient.forceReconnectStream()
        // Sinaliza o loop de reconexao para tentar de novo sem esperar.
        reconnectSignals.trySend(Unit)
        scope.launch { logImmediateReconnect(reason) }
    }

    /**
     * Passes through the client's result unchanged and mirrors it into the status. A null
     * exception message becomes "Erro desconhecido".
     */
    suspend fun testApiConnection(): Result<String> {
        if (!::container.isInitialized) return Result.failure(IllegalStateException("Agente nao inicializado"))
        val service = container
        return service.apiClient.testConnection().also { result ->
            val exception = result.exceptionOrNull()
            if (exception == null) {
                service.logger.info("API", "Conexao API OK")
                updateStatus { it.copy(apiStatus = "Conexao API OK", lastPollingMessage = "Conexao API OK") }
            } else {
                val message = exception.message ?: "Erro desconhecido"
                service.logger.error("API", "Falha API: $message")
                updateStatus { it.copy(apiStatus = "Falha API", lastPollingMessage = "Falha API: ${exception.message ?: "Erro desconhecido"}") }
            }
        }
    }

    /**
     * On success the gateway's returned text goes to the log, and the status shows the printer
     * connected. On failure the status is replaced through PrintTestUnavailable.
     */
    suspend fun testPrinterConnection(): Result<String> {
        if (!::container.isInitialized) return Result.failure(IllegalStateException("Agente nao inicializado"))
        val service = container
        return service.printerGateway.testConnection().also { result ->
            val exception = result.exceptionOrNull()
            if (exception == null) {
                service.logger.info("PRINTER", result.getOrNull().orEmpty())
                updateStatus { it.copy(printerStatus = "Conectada", lastPollingMessage = "Conexao impressora OK") }
            } else {
                service.logger.error("PRINTER", "Falha impressora: ${exception.message ?: "Erro desconhecido"}")
                updateStatus(PrintTestUnavailable)
            }
        }
    }

    /**
     * Builds test bytes from the current config, with the feed lines normalized the same way as
     * for real jobs, and sends them once to the printer.
     */
    suspend fun printTest(): Result<Unit> {
        if (!::container.isInitialized) {
            return Result.failure(IllegalStateException("Agente nao inicializado"))
        }
        val config = container.stateStore.configFlow.first()
        val bytes = container.escPosFormatter.buildTestBytes(
            config.agentType,
            config.printMode.toPtBr(),
            config.printerPaperSize,
            config.printerCutEnabled,
            config.printerFeedEnabled,
            normalizePrinterFeedLines(config.printerFeedLines),
        )
        return container.printerGateway.print(bytes)
            .onSuccess {
                container.logger.info("PRINT", "Impressao de teste concluida")
                updateStatus(PrintTestConnected)
            }.onFailure { e ->
                val msg = e.message ?: "Erro desconhecido"
                container.logger.error("PRINT", "Falha teste impressao: $msg")
                updateStatus(PrintTestUnavailable)
            }
    }

    // Runs one cycle; triggers arriving while a cycle runs are coalesced into a follow-up "pending" cycle.
    internal suspend fun runCycle(trigger: String) {
        // Example: a stream event arrives during a safety cycle. It sets pendingSync and returns
        // at once, and the safety caller then runs one more pass with trigger "pending". Ten such
        // events still add only one pass.
        var shouldRun = false
        syncMutex.withLock {
            if (!syncRunning) {
                syncRunning = true
                shouldRun = true
            } else {
                pendingSync = true
                container.logger.info("AGENTE", "pendingSync acionado por $trigger")
                Log.i(TAG, "pendingSync acionado trigger=$trigger")
            }
        }
        if (!shouldRun) {
            return
        }
        var nextTrigger = trigger
        try {
            while (true) {
                // Cleared before each pass, so any trigger arriving during runCycleOnce is caught
                // and leads to another pass.
                syncMutex.withLock { pendingSync = false }
                runCycleOnce(nextTrigger)
                // Checking pendingSync and clearing syncRunning under one lock means a trigger
                // either sets pendingSync before this check or finds syncRunning false and runs
                // itself. No trigger is lost.
                val shouldContinue = syncMutex.withLock {
                    if (pendingSync) {
                        true
                    } else {
                        syncRunning = false
                        false
                    }
                }
                if (!shouldContinue) {
                    return
                }
                nextTrigger = "pending"
            }
        } catch (e: Exception) {
            // Releases the running flag on an exception. Without this, every later trigger would
            // only set pendingSync and no cycle would ever run again.
            syncMutex.withLock { syncRunning = false }
            throw e
        }
    }

    /**
     * Fetches the queue once per pass. A fetch error only updates the status. In notification-only
     * mode the first pass primes the backlog; otherwise jobs run one after another in queue order.
     * The finally block logs the end on every path, including the early returns.
     */
    private suspend fun runCycleOnce(trigger: String) {
        try {
            container.logger.info("AGENTE", "Sync iniciado: $trigger")
            Log.i("EmbeddedPrintAgent", "runCycle trigger=$trigger")

            val jobsResult = container.apiClient.fetchPendingJobs()
            val jobsError = jobsResult.exceptionOrNull()
            if (jobsError != null) {
                val message = jobsError.message ?: "Erro desconhecido"
                container.logger.error("API", "Erro no agente: $message")
                updateStatus(NetworkErrorStatusUpdate(jobsError))
                return
            }

            // The error case has already returned above, so the default is never used on failure.
            val jobs = jobsResult.getOrDefault(emptyList())
            val config = container.stateStore.configFlow.first()
            Log.i("EmbeddedPrintAgent", "Fila retornou ${jobs.size} item(ns); agentType=${config.agentType}; printMode=${config.printMode}; paper=${config.printerPaperSize}")

            // No modo "Notificação apenas", o primeiro ciclo após ativar registra os pendentes
            // como já conhecidos, sem processá-los; nos ciclos seguintes, só os jobs ainda não
            // conhecidos são processados. "Conhecido" = printed=true no store.
            val notificationOnly = config.printMode == PrintMode.NOTIFICATION_ONLY
            if (!notificationOnly) {
                notificationOnlyPrimed = false
            }
            val menuAlerts = emptyList<MenuAlert>()
            if (notificationOnly && !notificationOnlyPrimed) {
                // Example: switching to notification-only with jobs A and B waiting stores both
                // keys as printed. Later passes then skip them and handle only a new job C.
                jobs.forEach { container.stateStore.markPrinted(notificationOnlyJobKey(it)) }
                notificationOnlyPrimed = true
                updateStatus(NoPrinterStatusUpdate)
                menuAlerts.forEach { processMenuAlert(it) }
                return
            }
            val jobsToProcess = if (notificationOnly) {
                // Keeps only jobs whose notification-only key is not yet stored as printed.
                jobs.filter { container.stateStore.getProcessedItem(notificationOnlyJobKey(it))?.printed != true }
            } else {
                jobs
            }

            if (jobsToProcess.isEmpty() && menuAlerts.isEmpty()) {
                // An empty queue still reports connection state: a safety poll with a healthy
                // stream says it is waiting, and one without a healthy stream says it is
                // reconnecting.
                val statusMessage = when {
                    notificationOnly -> "Aguardando novos pedidos"
                    trigger == "safety" -> if (isStreamHealthy()) "Aguardando pedidos" else "Reconectando automaticamente..."
                    trigger == "reconnect" -> "Reconectando automaticamente..."
                    trigger == "stream" -> "Sem itens pendentes"
                    else -> "Sem itens pendentes"
                }
                updateStatus(CycleMessageStatusUpdate(statusMessage))
                return
            }

            if (jobsToProcess.isNotEmpty()) {
                val pendingMessage = if (notificationOnly) "${jobsToProcess.size} novo(s) pedido(s)" else "${jobsToProcess.size} item(ns) pendente(s)"
                updateStatus(CycleMessageStatusUpdate(pendingMessage))
                container.logger.info("AGENTE", "${jobsToProcess.size} item(ns) encontrado(s)")
            } else {
                updateStatus(CycleResetStatusUpdate)
            }

            // Jobs run sequentially in this coroutine, so one slow printer call delays the rest of
            // the queue and the next pass.
            jobsToProcess.forEach { processJob(it) }
            menuAlerts.forEach { processMenuAlert(it) }
        } finally {
            container.logger.info("AGENTE", "Sync finalizado: $trigger")
            Log.i("EmbeddedPrintAgent", "sync finished trigger=$trigger")
        }
    }


    // Claims, prints and acknowledges one print job.
    private suspend fun processJob(job: PrintableJob) {
        // Config is read again for each job, so a mode switch during a queue takes effect from the
        // next job.
        val config = container.stateStore.configFlow.first()
        if (config.printMode == PrintMode.NOTIFICATION_ONLY) {
            processNotificationOnlyJob(job)
            return
        }
        // Kitchen jobs key on printRequestId when present, so two jobs with the same id but
        // different printRequestId are tracked separately. For example, printRequestId 7 with id 3
        // keys on 7. Cashier jobs always key on id.
        val key = when (job.source) {
            JobSource.KITCHEN_ORDER -> "${job.source}:${job.printRequestId ?: job.id}"
            JobSource.CASHIER_SUMMARY -> "${job.source}:${job.id}"
        }
        val existing = container.stateStore.getProcessedItem(key)
        // Printed and acknowledged earlier, so there is nothing left to do.
        if (existing?.printed == true && existing.acknowledgedRemote) {
            return
        }

        // Printed locally before but the remote ACK is still missing: only retry the ACK.
        if (existing?.printed == true && !existing.acknowledgedRemote) {
            val ack = container.apiClient.markAsPrinted(job)
            ack.onFailure { throwable ->
                val msg = throwable.message ?: "Falha ao confirmar API"
                container.stateStore.markAckFailed(key, msg)
                container.logger.error("API", "Falha ACK ${job.id}: $msg")
                updateStatus {
                    it.copy(
                        lastPollingMessage = "FALHA ACK",
                        lastSource = job.source.name,
                        lastJobId = job.id,
                        updatedAt = System.currentTimeMillis()
                    )
                }
            }.onSuccess {
                container.stateStore.markPrinted(key)
                container.logger.info("API", "ACK confirmado para ${job.id}")
                updateStatus {
                    it.copy(
                        lastPollingMessage = "ACK CONFIRMADO",
                        lastSource = job.source.name,
                        lastJobId = job.id,
                        updatedAt = System.currentTimeMillis()
                    )
                }
            }
            return
        }

        // A false result skips the job. Past this point, the finally block below releases the key
        // on every exit path.
        if (!container.stateStore.tryMarkProcessing(key)) return

        try {
            // The claim asks the server for this job. Kitchen orders and cashier print jobs use
            // separate endpoints.
            val claim = when (job.source) {
                JobSource.KITCHEN_ORDER -> container.apiClient.claimOrder(job)
                JobSource.CASHIER_SUMMARY -> container.apiClient.claimPrintJob(job)
            }
            claim.onFailure { throwable ->
                val msg = throwable.message ?: "Falha ao claimar item"
                container.stateStore.releaseProcessing(key)
                container.logger.error("API", "Falha claim ${job.id}: $msg")
                updateStatus {
                    it.copy(
                        lastPollingMessage = "FALHA CLAIM",
                        lastSource = job.source.name,
                        lastJobId = job.id,
                        updatedAt = System.currentTimeMillis()
                    )
                }
                // onFailure is inline, so this return leaves processJob, and the finally block
                // still runs.
                return
            }
            // A successful claim that returned false means the server gave the job to no one here.
            // The key is freed and nothing is printed.
            if (claim.getOrNull() == false) {
                container.stateStore.releaseProcessing(key)
                val label = if (job.source == JobSource.KITCHEN_ORDER) "Pedido" else "Print-job"
                container.logger.info("API", "$label ${job.id} sem claim disponivel; outro agente/ciclo deve processar")
                updateStatus { it.copy(updatedAt = System.currentTimeMillis()) }
                return
            }
            if (job.source == JobSource.CASHIER_SUMMARY) {
                Log.i("EmbeddedPrintAgent", "Claim de print-job confirmado para ${job.id}")
            } else {
                Log.i("EmbeddedPrintAgent", "Claim de pedido confirmado para ${job.id}")
            }

            val agentType = when (job.source) {
                JobSource.KITCHEN_ORDER -> AgentType.KITCHEN
                JobSource.CASHIER_SUMMARY -> AgentType.CASHIER
            }
            val bytes = container.escPosFormatter.buildJobBytes(
                job = job,
                agentType = agentType,
                paperSize = config.printerPaperSize,
                cutEnabled = config.printerCutEnabled,
                feedEnabled = config.printerFeedEnabled,
                feedLines = normalizePrinterFeedLines(config.printerFeedLines)
            )
            // Copies are clamped to 1..2. For example, 0 or a negative value prints once, and 5
            // prints twice.
            val copies = job.printCopies.coerceIn(1, 2)
            var currentCopy = 1
            var failure: Throwable? = null
            // Stops at the first failed copy, leaving currentCopy on the failed one. Example: with
            // copies=2 and a failed second print, the message reads "via 2/2", and the first copy
            // has already come out of the printer.
            while (currentCopy <= copies) {
                container.logger.info("PRINT", "Imprimindo pedido ${job.id} - via $currentCopy/$copies")
                Log.i("EmbeddedPrintAgent", "Tentando imprimir job=${job.id} source=${job.source} via=$currentCopy/$copies")
                val printResult = container.printerGateway.print(bytes)
                if (printResult.isFailure) {
                    failure = printResult.exceptionOrNull()
                    break
                }
                currentCopy++
            }

            if (failure != null) {
                val msg = failure.message ?: "Erro de impressao"
                val errorMsg = "Falha ao imprimir via $currentCopy/$copies do pedido ${job.id}; pedido nao sera marcado PRINTED"
                // The failure is stored locally and reported to the server by source. The result
                // of the server call is not checked.
                container.stateStore.markFailed(key, errorMsg)
                if (job.source == JobSource.CASHIER_SUMMARY) {
                    container.apiClient.markPrintJobFailed(job)
                } else {
                    container.apiClient.markOrderFailed(job, msg)
                }
                container.logger.error("PRINT", "$errorMsg: $msg")
                Log.e("EmbeddedPrintAgent", "$errorMsg: $msg")
                updateStatus {
                    it.copy(
                        lastPollingMessage = "FALHA IMPRESSAO",
                        lastSource = job.source.name,
                        lastJobId = job.id,
                        updatedAt = System.currentTimeMillis()
                    )
                }
                return
            }

            // Stored before the ACK call. On a later pass, an item whose stored state is printed
            // but not acknowledged takes the ACK-only branch above instead of being printed again.
            container.stateStore.markPrintedLocal(key)
            val ack = container.apiClient.markAsPrinted(job)
            ack.onFailure { throwable ->
                val msg = throwable.message ?: "Falha ao marcar impresso"
                container.stateStore.markAckFailed(key, msg)
                container.logger.error("API", "Impresso local, mas falha ao marcar ${job.id}: $msg")
                updateStatus {
                    it.copy(
                        lastPollingMessage = "FALHA ACK",
                        lastSource = job.source.name,
                        lastJobId = job.id,
                        updatedAt = System.currentTimeMillis()
                    )
                }
                return
            }
            container.stateStore.markPrinted(key)
            container.logger.info("PRINT", "Pedido ${job.id} impresso com sucesso em $copies via(s)")
            container.logger.info("PRINT", "Item ${job.id} marcado como PRINTED")
            Log.i("EmbeddedPrintAgent", "Job ${job.id} impresso e marcado como PRINTED")
            updateStatus {
                it.copy(
                    lastPollingMessage = "IMPRESSO",
                    lastSource = job.source.name,
                    lastJobId = job.id,
                    updatedAt = System.currentTimeMillis()
                )
            }
        } catch (error: Exception) {
            // Any exception thrown while claiming, formatting, printing or acknowledging is stored
            // as a failure for this key and does not stop the rest of the queue.
            val errorMessage = error.message ?: "Erro inesperado"
            container.stateStore.markFailed(key, errorMessage)
            container.logger.error("PRINT", "Erro inesperado ${job.id}: $errorMessage")
        } finally {
            container.stateStore.releaseProcessing(key)
        }
    }

    /**
     * Prints nothing. It only stores the job's key as printed, so later notification-only passes
     * filter it out, and it puts the job id in the status.
     */
    private suspend fun processNotificationOnlyJob(job: PrintableJob) {
        val key = notificationOnlyJobKey(job)
        val existing = container.stateStore.getProcessedItem(key)
        if (existing?.printed == true) {
            return
        }

        if (!container.stateStore.tryMarkProcessing(key)) {
            return
        }

        try {
            container.logger.info("AGENTE", "Pedido PRINTED ignorado no modo sem impressora: ${job.id}")
            container.stateStore.markPrinted(key)
            updateStatus {
                it.copy(
                    lastPollingMessage = "Aguardando pedidos",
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
     * The key does not include the source, so kitchen and cashier jobs with the same
     * printRequestId or id share one entry. The priming step, the filter and
     * processNotificationOnlyJob all use this same key.
     */
    private fun notificationOnlyJobKey(job: PrintableJob): String =
        "notification-only:${job.printRequestId ?: job.id}"

    /**
     * Applies transform to the current value and publishes the result to collectors of status.
     */
    internal fun updateStatus(transform: (DashboardStatus) -> DashboardStatus) {
        _status.value = transform(_status.value)
    }

    /**
     * Called for every stream signal. Any event proves the connection is alive, so it refreshes
     * the timestamp, clears the reconnect flags and resets backoff. Only health events also set
     * the agent state to CONNECTED.
     */
    internal fun markStreamActivity(eventName: String) {
        val now = System.currentTimeMillis()
        lastStreamEventAtMs = now
        streamReconnecting = false
        sseConnected = true
        networkReconnectRequested = false

        // The "restored" log appears only when leaving backoff. The "started" log appears on
        // agent.ready when no failure preceded it.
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

        if (!isHealthEvent(eventName)) {
            return
        }

        setAgentState(AgentRuntimeState.CONNECTED, "Aguardando pedidos")
    }

    /**
     * Marks the stream as down for the status and for resolveApiStatus. The timestamp is kept, so
     * isStreamHealthy can stay true for up to 90 s.
     */
    internal fun markStreamReconnect(message: String) {
        streamReconnecting = true
        sseConnected = false
        updateStatus {
            it.copy(
                lastPollingMessage = "Reconectando",
                apiStatus = "Reconectando",
                sseConnected = false,
                lastError = message,
            )
        }
    }

    /**
     * Runs after the reconnect cycle. If an event arrived within 90 s, the status is left alone.
     * Otherwise, with streamReconnecting now false and the loop active, resolveApiStatus yields
     * "Polling ativo".
     */
    internal fun clearReconnectFallbackState() {
        streamReconnecting = false

        if (isStreamHealthy()) {
            return
        }

        updateStatus {
            it.copy(lastPollingMessage = "Polling ativo", apiStatus = resolveApiStatus(), lastError = null)
        }
    }

    // The stream counts as healthy while its last event is at most 90 s old.
    private fun isStreamHealthy(nowMs: Long = System.currentTimeMillis()): Boolean {
        val lastEventAtMs = lastStreamEventAtMs
        // 0 means no event has been seen since start or stop.
        if (lastEventAtMs <= 0L) {
            return false
        }

        return (nowMs - lastEventAtMs) <= STREAM_INACTIVITY_TIMEOUT_MS
    }

    /**
     * Precedence: reconnecting first, then a recent stream event, then a running loop. Example:
     * stream reconnecting with an event 10 s ago still gives "Reconectando".
     */
    internal fun resolveApiStatus(nowMs: Long = System.currentTimeMillis()): String = when {
        streamReconnecting -> "Reconectando"
        isStreamHealthy(nowMs) -> "Aguardando pedidos"
        pollingJob?.isActive == true -> "Polling ativo"
        else -> "Nao testado"
    }

    /**
     * Keep-alive events only refresh connection state. handleStreamSignal never starts a cycle for
     * them.
     */
    internal fun isHealthEvent(eventName: String): Boolean =
        eventName.equals("ping", ignoreCase = true) ||
            eventName.equals("heartbeat", ignoreCase = true) ||
            eventName.equals("agent.ready", ignoreCase = true)

    /**
     * Registers at most once per process. If the connectivity service is missing, no manager is
     * kept, so refreshNetworkState does nothing and hasValidatedInternet keeps its current value.
     */
    private fun registerNetworkMonitor() {
        if (networkCallback != null) {
            return
        }

        val manager = container.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return

        // NetworkMonitorCallback keeps hasValidatedInternet and the validated network id current
        // for runPollingLoop.
        val callback = NetworkMonitorCallback()

        // If registration throws, neither the manager nor the callback is stored, and only a
        // warning is logged.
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

    /**
     * Restarts only a stream that looks healthy. When it is already reconnecting or stale, the
     * loop's own failure and backoff path handles it.
     */
    internal fun requestStreamReconnectForNetworkChange(reason: String) {
        if (pollingJob?.isActive != true) {
            return
        }

        if (streamReconnecting || !isStreamHealthy()) {
            return
        }

        // At most one network-triggered reconnect every 5 s.
        val nowMs = System.currentTimeMillis()
        if (nowMs - lastNetworkReconnectAtMs < NETWORK_RECONNECT_DEBOUNCE_MS) {
            return
        }

        // Recorded before the reconnect request, so a rejected request still counts toward the 5 s
        // debounce.
        lastNetworkReconnectAtMs = nowMs

        val reconnectAccepted = container.apiClient.forceReconnectStream()
        // A false from forceReconnectStream leaves all flags and the status untouched.
        if (!reconnectAccepted) {
            return
        }

        // Lets runPollingLoop log the "Canceled" stream end that follows as a restart instead of
        // an error.
        networkReconnectRequested = true
        scope.launch {
            container.logger.warn("AGENTE", reason)
        }
        markStreamReconnect("Reconectando automaticamente...")
    }

    /**
     * Counts a network as usable only with both INTERNET and VALIDATED capabilities. No active
     * network, or no capabilities, counts as offline.
     */
    private fun refreshNetworkState() {
        val manager = connectivityManager ?: return
        val network = manager.activeNetwork
        val capabilities = network?.let { manager.getNetworkCapabilities(it) }
        val hasNetwork =
            capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        hasValidatedInternet = hasNetwork
        currentValidatedNetworkId = if (hasNetwork) network.toString() else null
    }

    /**
     * Example: stream connected with an event 20 s ago gives 60 s. Stream down with validated
     * internet gives 10 s. No validated internet gives 60 s.
     */
    internal fun currentPollingIntervalMs(): Long =
        if (!hasValidatedInternet || (sseConnected && isStreamHealthy())) {
            SSE_POLLING_INTERVAL_MS
        } else {
            POLLING_ONLY_INTERVAL_MS
        }

    internal fun logPollingInterval(intervalMs: Long) {
        if (lastLoggedPollingIntervalMs == intervalMs) {
            return
        }

        lastLoggedPollingIntervalMs = intervalMs
        scope.launch {
            container.logger.info("AGENTE", "Polling interval atual: ${intervalMs / 1000}s")
            Log.i("EmbeddedPrintAgent", "Polling interval atual: ${intervalMs / 1000}s")
        }
    }

    /**
     * Example: the first call returns 1 s and the fourth returns 10 s. From the sixth call on,
     * backoffAttempt stays at 5 and every call returns 60 s.
     */
    internal fun nextBackoffDelayMs(): Long {
        val delayMs = STREAM_BACKOFF_DELAYS_MS[backoffAttempt.coerceAtMost(STREAM_BACKOFF_DELAYS_MS.lastIndex)]
        if (backoffAttempt < STREAM_BACKOFF_DELAYS_MS.lastIndex) {
            backoffAttempt += 1
        }
        return delayMs
    }

    // Returns null when no reconnect signal arrived within delayMs.
    internal suspend fun waitForReconnectSignal(delayMs: Long): Unit? =
        withTimeoutOrNull(delayMs) {
            reconnectSignals.receive()
        }

    /**
     * A null message keeps the previous polling message. The state is persisted in a launched
     * coroutine, so the status flow changes before the store does.
     */
    internal fun setAgentState(state: AgentRuntimeState, apiStatus: String, message: String? = null) {
        updateStatus {
            it.copy(agentState = state, apiStatus = apiStatus, lastPollingMessage = message ?: it.lastPollingMessage)
        }
        scope.launch { container.stateStore.setAgentState(state) }
    }

    internal fun toUserNetworkMessage(error: Throwable): String = error.toUserNetworkMessage()

    /**
     * Host-resolution failures, detected on the root cause or in the message text, map to the
     * no-internet text. Every other error, including timeouts, refused connections and HTTP 5xx
     * text, maps to the server error text.
     */
    private fun Throwable.toUserNetworkMessage(): String {
        val message = this.message.orEmpty()
        val cause = rootCause()
        val directHostFailure =
            cause is UnknownHostException ||
                cause is UnknownServiceException ||
                message.contains("Unable to resolve host", ignoreCase = true) ||
                message.contains("No address associated", ignoreCase = true)

        return when {
            directHostFailure -> NO_INTERNET_MESSAGE
            cause is SocketTimeoutException ||
                cause is ConnectException ||
                message.contains("timeout", ignoreCase = true) ||
                message.contains("timed out", ignoreCase = true) ||
                message.contains("Failed to connect", ignoreCase = true) -> STREAM_FAILURE_MESSAGE
            message.contains("HTTP 5", ignoreCase = true) -> STREAM_FAILURE_MESSAGE
            else -> STREAM_FAILURE_MESSAGE
        }
    }

    /**
     * Walks the cause chain to the deepest cause and stops when a cause refers to itself.
     */
    private fun Throwable.rootCause(): Throwable {
        var current: Throwable = this
        while (current.cause != null && current.cause != current) {
            current = current.cause ?: break
        }
        return current
    }

    /**
     * In notification-only mode, order ready, printed and updated events pass whatever the agent
     * type. Otherwise kitchen takes order.ready, cashier takes print-job.ready, and BOTH takes
     * either. menu-sent.ready passes in every mode.
     */
    internal suspend fun shouldProcessStreamEvent(eventName: String): Boolean {
        val config = container.stateStore.configFlow.first()

        if (config.printMode == PrintMode.NOTIFICATION_ONLY) {
            return eventName.equals(DOMAIN_ORDER_READY, ignoreCase = true) ||
                eventName.equals(DOMAIN_ORDER_PRINTED, ignoreCase = true) ||
                eventName.equals(DOMAIN_ORDER_UPDATED, ignoreCase = true) ||
                eventName.equals(DOMAIN_MENU_READY, ignoreCase = true)
        }
        return when (config.agentType) {
            AgentType.KITCHEN -> eventName.equals(DOMAIN_ORDER_READY, ignoreCase = true) ||
                eventName.equals(DOMAIN_MENU_READY, ignoreCase = true)
            AgentType.CASHIER -> eventName.equals(DOMAIN_PRINT_JOB_READY, ignoreCase = true) ||
                eventName.equals(DOMAIN_MENU_READY, ignoreCase = true)
            AgentType.BOTH ->
                eventName.equals(DOMAIN_ORDER_READY, ignoreCase = true) ||
                    eventName.equals(DOMAIN_PRINT_JOB_READY, ignoreCase = true) ||
                    eventName.equals(DOMAIN_MENU_READY, ignoreCase = true)
        }
    }


    // Handles one menu alert: checks its stored state, sends the acknowledgement and records the outcome.
    // An alert that was already played but not yet acknowledged only gets its acknowledgement retried.
    private suspend fun processMenuAlert(alert: MenuAlert) {
        // The "menu-alert:" prefix keeps alert keys apart from job keys in the same store.
        val key = "menu-alert:${alert.id}"
        val existing = container.stateStore.getProcessedItem(key)
        if (existing?.printed == true && existing.acknowledgedRemote) return
        val ackOnly = existing?.printed == true && !existing.acknowledgedRemote
        if (ackOnly) {
            container.apiClient.markMenuAlertPlayed(alert)
                .onSuccess {
                    container.stateStore.markPrinted(key)
                    container.logger.info("AGENTE", "Menu alert ack sent: ${alert.id}")
                }
                .onFailure {
                    val message = it.message ?: "Falha ao confirmar alerta de menu"
                    container.stateStore.markAckFailed(key, message)
                    container.logger.error("API", "Falha ACK menu alert ${alert.id}: $message")
                }
            return
        }
        // Same processing guard as for jobs. The finally block below releases the key on every
        // exit past this point.
        if (!container.stateStore.tryMarkProcessing(key)) return

        try {
            if (!ackOnly) {
                // A failed first attempt is stored with markFailed, while the ACK-only branch
                // above uses markAckFailed.
                container.apiClient.markMenuAlertPlayed(alert)
                    .onSuccess {
                        container.stateStore.markPrinted(key)
                    }
                    .onFailure {
                        val message = it.message ?: "Falha ao confirmar alerta de menu"
                        container.stateStore.markFailed(key, message)
                        container.logger.error("API", "Falha ACK menu alert ${alert.id}: $message")
                    }
            } else {
                container.apiClient.markMenuAlertPlayed(alert)
                    .onSuccess {
                        container.stateStore.markPrinted(key)
                        container.logger.info("AGENTE", "Menu alert ack sent: ${alert.id}")
                    }
                    .onFailure {
                        val message = it.message ?: "Falha ao confirmar alerta de menu"
                        container.stateStore.markAckFailed(key, message)
                        container.logger.error("API", "Falha ACK menu alert ${alert.id}: $message")
                    }
            }
        } catch (e: Exception) {
            val message = e.message ?: "Erro inesperado"
            container.stateStore.markFailed(key, message)
            container.logger.error("AGENTE", "Erro inesperado menu alert ${alert.id}: $message")
        } finally {
            container.stateStore.releaseProcessing(key)
        }
    }
}

/**
 * Each pass runs a startup cycle and launches the safety poller as a child. It then either waits
 * up to 60 s for internet or blocks on the stream until it ends. After the stream ends, the poller
 * is stopped, a reconnect cycle covers anything missed, and the loop waits the backoff delay or
 * until a reconnect signal arrives.
 */
internal suspend fun PollingCoordinator.runPollingLoop() = coroutineScope {
    container.logger.info("AGENTE", "Agente iniciado")
    Log.i("EmbeddedPrintAgent", "Polling iniciado; SSE + safety poll ativos")
    setAgentState(AgentRuntimeState.STARTING, "Conectando", "Agente ativo")
    updateStatus(PollingStartedStatusUpdate)
    while (isActive) {
        // Runs on every pass, so each reconnect attempt begins with a full queue fetch.
        runCycle("startup")
        val safetyJob = launch {
            runSafetyPolling()
        }
        // The safety poller is already running, so it is cancelled again before the next pass
        // starts a new one.
        if (!hasValidatedInternet) {
            setAgentState(AgentRuntimeState.SLEEPING, "Agente ativo", "Aguardando internet")
            container.logger.info("NETWORK", "Sem internet validada; agente em espera")
            // Ends early when requestImmediateReconnect sends a signal, and otherwise after 60 s,
            // when the internet flag is checked again.
            waitForReconnectSignal(60_000L)
            safetyJob.cancelAndJoin()
            continue
        }
        // Suspends for the whole life of the stream, and each signal goes through
        // handleStreamSignal.
        val streamResult = container.apiClient.streamJobSignals { signal -> handleStreamSignal(signal) }
        safetyJob.cancelAndJoin()
        // A stop while the stream was open leaves without logging a failure or waiting.
        if (!isActive) return@coroutineScope
        val reason = streamResult.exceptionOrNull()?.message ?: "Falha no stream"
        // A stream canceled after a network change is an expected restart, not a failure
        val networkReconnectStop = networkReconnectRequested && reason.contains("Canceled", ignoreCase = true)
        // Cleared before the reconnect cycle so currentPollingIntervalMs and the status no longer
        // count the stream as connected.
        sseConnected = false
        if (networkReconnectStop) {
            container.logger.info("SSE", "Stream reiniciado por mudanca de rede")
            Log.i("EmbeddedPrintAgent", "SSE reiniciado por mudanca de rede")
        } else {
            container.logger.error("SSE", reason)
            Log.e("EmbeddedPrintAgent", "SSE falhou: $reason")
            markStreamReconnect("Conexão instável")
        }
        // Fetches the queue once right after the stream drops, so jobs announced while it was
        // closing are not left until the next poll.
        runCycle("reconnect")
        clearReconnectFallbackState()
        val delayMs = nextBackoffDelayMs()
        setAgentState(AgentRuntimeState.BACKOFF, "Reconectando", "Reconectando automaticamente...")
        container.logger.info("SSE", "Motivo desconexao: $reason; proximo retry em ${delayMs / 1000}s")
        Log.i("EmbeddedPrintAgent", "SSE desconectado; retry em ${delayMs / 1000}s; motivo=$reason")
        // Backoff wait, which a signal from requestImmediateReconnect cuts short.
        waitForReconnectSignal(delayMs)
    }
}

/**
 * Recomputes the interval before every wait, so a dropped stream moves polling from 60 s to 10 s
 * at the next round. Waiting first avoids repeating the startup cycle that has just run.
 */
internal suspend fun PollingCoordinator.runSafetyPolling() = coroutineScope {
    while (isActive) {
        val intervalMs = currentPollingIntervalMs()
        logPollingInterval(intervalMs)
        delay(intervalMs)
        runCycle("safety")
    }
}

/**
 * Every signal counts as activity. Health events stop there, while domain events that match the
 * mode and agent type start a cycle, and others are logged and dropped. Since runCycle merges
 * overlapping triggers, a burst of events adds at most one pass after the current one.
 */
internal suspend fun PollingCoordinator.handleStreamSignal(signal: String) {
    markStreamActivity(signal)
    if (isHealthEvent(signal)) return
    if (!shouldProcessStreamEvent(signal)) {
        container.logger.info("SSE", "Evento ignorado: $signal")
        return
    }
    container.logger.info("SSE", "Evento recebido: $signal")
    updateStatus { it.copy(apiStatus = "Aguardando pedidos", lastPollingMessage = "Evento recebido") }
    runCycle("stream")
}
