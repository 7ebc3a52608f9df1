/*
 * Talks to the agent HTTP API for a print agent, reading the current config from LocalStateStore
 * at the start of each public call. It fetches pending kitchen orders or cashier print jobs, then
 * loads each one's detail to fill in its payload. It also claims jobs, marks them printed or
 * failed, and polls and acknowledges menu alerts. Plain requests go through executeRequest,
 * usually wrapped by runRequest on the IO dispatcher, and errors come back inside Result instead
 * of being thrown. A separate long-lived server-sent-events connection passes event names to a
 * callback; it is published in activeStreamCall so forceReconnectStream can cancel it from another
 * thread, and a watchdog coroutine cancels it after too long without a line.
 */
package com.rentatec.loja.printagent.api

import android.util.Log
import com.rentatec.loja.printagent.data.LocalStateStore
import com.rentatec.loja.printagent.model.AgentType
import com.rentatec.loja.printagent.model.JobSource
import com.rentatec.loja.printagent.model.MenuAlert
import com.rentatec.loja.printagent.model.PrintMode
import com.rentatec.loja.printagent.model.PrintableJob
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSource

/**
 * Keeps no config of its own: every public method takes a fresh snapshot with configFlow.first(),
 * so a token or URL change in the store applies from the next call on.
 */
class AgentApiClient(
    private val stateStore: LocalStateStore,
) {
    /**
     * Uses OkHttp's default timeouts for the short request/response calls in executeRequest.
     */
    private val httpClient = OkHttpClient.Builder().build()
    // SSE usa socket de leitura dedicado para não derrubar stream por timeout curto.
    private val streamHttpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Written by the stream coroutine on an IO thread and read by forceReconnectStream from any
     * thread; it holds the current stream call, or null when no stream is open.
     */
    @Volatile
    private var activeStreamCall: Call? = null

    /**
     * Tries three read-only endpoints in order and reports success as soon as one answers 2xx.
     * Example: /agent/me gives 404 and the PRINTING orders list gives 200, so the result is
     * success. Only when all three fail is the last error returned.
     */
    suspend fun testConnection(): Result<String> {
        val config = stateStore.configFlow.first()
        if (config.agentToken.isBlank()) return Result.failure(IllegalStateException("Token nao configurado"))

        val endpoints = listOf(
            "/agent/me",
            "/agent/orders?status=PRINTING",
            "/agent/print-jobs?status=QUEUED&type=CASHIER_TABLE_SUMMARY",
        )
        // Only the most recent failure is kept; errors from earlier endpoints are overwritten.
        var lastError: Throwable? = null
        endpoints.forEach { path ->
            val result = runRequest(path, config.agentToken, config.baseUrl, "GET", deviceId = config.deviceId)
            if (result.isSuccess) return Result.success("Conexao com API validada")
            lastError = result.exceptionOrNull()
        }
        return Result.failure(lastError ?: IllegalStateException("Falha ao conectar na API"))
    }

    /**
     * Chooses the list endpoints from printMode and agentType. fetchJobsByPath throws on any
     * failure and the catch below turns that into Result.failure, so with BOTH a failing cashier
     * list discards kitchen jobs that were already loaded.
     */
    suspend fun fetchPendingJobs(): Result<List<PrintableJob>> {
        val config = stateStore.configFlow.first()
        if (config.agentToken.isBlank()) {
            return Result.failure(IllegalStateException("Token do agente nao configurado"))
        }

        return try {
            val jobs = mutableListOf<PrintableJob>()
            // NOTIFICATION_ONLY overrides agentType: it reads already PRINTED orders and tags them
            // as KITCHEN, so they become KITCHEN_ORDER jobs.
            if (config.printMode == PrintMode.NOTIFICATION_ONLY) {
                Log.i(TAG, "GET /agent/orders?status=PRINTED")
                jobs += fetchJobsByPath(config.agentToken, config.baseUrl, config.deviceId, "/agent/orders?status=PRINTED", AgentType.KITCHEN)
            } else {
                when (config.agentType) {
                    AgentType.KITCHEN -> {
                        Log.i(TAG, "GET /agent/orders?status=PRINTING")
                        jobs += fetchJobsByPath(config.agentToken, config.baseUrl, config.deviceId, "/agent/orders?status=PRINTING", AgentType.KITCHEN)
                    }
                    AgentType.CASHIER -> {
                        Log.i(TAG, "GET /agent/print-jobs?status=QUEUED&type=CASHIER_TABLE_SUMMARY")
                        jobs += fetchJobsByPath(config.agentToken, config.baseUrl, config.deviceId, "/agent/print-jobs?status=QUEUED&type=CASHIER_TABLE_SUMMARY", AgentType.CASHIER)
                    }
                    AgentType.BOTH -> {
                        Log.i(TAG, "GET /agent/orders?status=PRINTING")
                        jobs += fetchJobsByPath(config.agentToken, config.baseUrl, config.deviceId, "/agent/orders?status=PRINTING", AgentType.KITCHEN)
                        Log.i(TAG, "GET /agent/print-jobs?status=QUEUED&type=CASHIER_TABLE_SUMMARY")
                        jobs += fetchJobsByPath(config.agentToken, config.baseUrl, config.deviceId, "/agent/print-jobs?status=QUEUED&type=CASHIER_TABLE_SUMMARY", AgentType.CASHIER)
                    }
                }
            }

            // Deduplicates on source plus id and keeps the first occurrence. Example: kitchen job
            // 42 returned twice stays once, while kitchen 42 and cashier 42 both stay.
            val uniqueJobs = jobs.distinctBy { "${it.source}:${it.id}" }
            Log.i(TAG, "fetchPendingJobs retornou ${uniqueJobs.size} item(ns)")
            Result.success(uniqueJobs.distinctBy { "${it.source}:${it.id}" })
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * A single GET for NEW menu alerts. A body that is not JSON, or items that are not objects,
     * make parsing throw, and the catch turns that into a failure.
     */
    suspend fun fetchPendingMenuAlerts(): Result<List<MenuAlert>> {
        val config = stateStore.configFlow.first()
        if (config.agentToken.isBlank()) {
            return Result.failure(IllegalStateException("Token do agente nao configurado"))
        }

        return try {
            val alertsResult = runRequest(
                path = "/agent/alerts?type=MENU_SENT&status=NEW",
                token = config.agentToken,
                baseUrl = config.baseUrl,
                method = "GET",
                deviceId = config.deviceId,
            )
            if (alertsResult.isFailure) {
                return Result.failure(alertsResult.exceptionOrNull() ?: IllegalStateException("Falha ao buscar alertas"))
            }
            Result.success(parseMenuAlerts(alertsResult.getOrNull().orEmpty()))
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Blocks the calling coroutine for as long as the stream is open. Every path through
     * streamJobSignalsInternal ends in Result.failure, and its message tells a server close, a
     * watchdog timeout, an HTTP or content-type error and an exception apart.
     */
    suspend fun streamJobSignals(onSignal: suspend (String) -> Unit): Result<Unit> {
        val config = stateStore.configFlow.first()
        if (config.agentToken.isBlank()) {
            return Result.failure(IllegalStateException("Token do agente nao configurado"))
        }
        // In notification-only mode the stream URL asks for printed events as well, matching the
        // PRINTED list that fetchPendingJobs uses in that mode.
        val isNotificationOnly = config.printMode == PrintMode.NOTIFICATION_ONLY
        // The connect and the line reads block the thread, so the whole stream runs on the IO
        // dispatcher.
        return withContext(Dispatchers.IO) {
            streamJobSignalsInternal(
                baseUrl = config.baseUrl,
                token = config.agentToken,
                deviceId = config.deviceId,
                includePrintedEvents = isNotificationOnly,
                onSignal = onSignal,
            )
        }
    }

    private suspend fun streamJobSignalsInternal(
        baseUrl: String,
        token: String,
        deviceId: String,
        includePrintedEvents: Boolean,
        onSignal: suspend (String) -> Unit,
    ): Result<Unit> = coroutineScope {
        // Declared outside try so the catch and finally blocks can clear activeStreamCall and
        // close the response whatever point was reached.
        var call: Call? = null
        var response: Response? = null
        // Lets both the normal exit and the catch tell a watchdog cancellation apart from other
        // endings. Cancelling the call usually makes the blocked read throw, so the flag is
        // checked in both places.
        val watchdogTriggered = AtomicBoolean(false)
        return@coroutineScope try {
            val url = normalizeBaseUrl(baseUrl)
            val streamPath = buildString {
                append("/agent/stream")
                if (includePrintedEvents) {
                    append("?includePrinted=true")
                }
            }

            val requestBuilder = Request.Builder()
                .url("$url$streamPath")
                .header("Authorization", "Bearer $token")
                .header("X-Agent-Token", token)

            if (deviceId.isNotBlank()) {
                requestBuilder.header("X-Device-Id", deviceId)
            }

            val request = requestBuilder
                .header("Accept", "text/event-stream")
                .get()
                .build()

            call = streamHttpClient.newCall(request)
            // Published before execute(), so forceReconnectStream can abort a connection that is
            // still being set up.
            activeStreamCall = call

            Log.i(TAG, "Conectando SSE $streamPath")
            // Blocks until the response headers arrive; streamHttpClient has no read timeout, so
            // the watchdog is the only guard once lines are being read.
            response = call.execute()

            if (!response.isSuccessful) {
                // Only the first 150 characters of an error body go into the log and the failure
                // message.
                val body = response.body?.string().orEmpty().take(150)
                Log.e(TAG, "SSE HTTP ${response.code}: $body")
                return@coroutineScope Result.failure(IOException("HTTP ${response.code}: $body"))
            }

            val contentType = response.header("Content-Type").orEmpty()
            // A 2xx answer that is not an event stream, such as a JSON or HTML page, is rejected
            // instead of being read as events.
            if (!contentType.contains("text/event-stream", ignoreCase = true)) {
                Log.e(TAG, "SSE resposta nao-SSE: ${contentType.ifBlank { "<sem content-type>" }}")
                return@coroutineScope Result.failure(
                    IOException("Resposta nao-SSE: ${contentType.ifBlank { "<sem content-type>" }}"),
                )
            }

            Log.i(TAG, "SSE conectado")
            val stream = response.body ?: return@coroutineScope Result.failure(IOException("Stream sem corpo"))
            // Sent once for each successful connection, before any server event. The callback
            // receives it like any other event name.
            onSignal("agent.ready")
            val lastActivityAtMs = AtomicLong(System.currentTimeMillis())
            // True only while blocked in readUtf8Line, so time spent inside onSignal never counts
            // as inactivity and a slow callback cannot trigger a reconnect.
            val waitingForLine = AtomicBoolean(false)
            // Child of this coroutineScope. Every 5 s it checks the time since the last line.
            // Example: the last line arrives at t=0, the check at 90 s is not above 90000 ms, and
            // the check at 95 s cancels the call, so detection takes up to about 95 s.
            val watchdogJob: Job = launch {
                while (isActive) {
                    delay(STREAM_WATCHDOG_CHECK_INTERVAL_MS)
                    if (!waitingForLine.get()) continue
                    val inactivityMs = System.currentTimeMillis() - lastActivityAtMs.get()
                    if (inactivityMs > STREAM_INACTIVITY_TIMEOUT_MS) {
                        watchdogTriggered.set(true)
                        Log.w(
                            TAG,
                            "SSE inativo por ${inactivityMs}ms (timeout=${STREAM_INACTIVITY_TIMEOUT_MS}ms); forcando reconexao",
                        )
                        // Cancelling the OkHttp call unblocks the read on the IO thread; break
                        // then stops the watchdog, so it cancels at most once.
                        call?.cancel()
                        break
                    }
                }
            }
            // The finally block always stops the watchdog. Without it, coroutineScope would wait
            // forever for its looping child. cancelAndJoin also ensures watchdogTriggered is
            // settled before it is read below.
            try {
                consumeSseStream(stream.source(), onSignal, waitingForLine, lastActivityAtMs)
            } finally {
                watchdogJob.cancelAndJoin()
            }

            // Reached when readUtf8Line returned null, meaning the stream ended without an
            // exception.
            if (watchdogTriggered.get()) {
                Result.failure(IOException("Stream inativo por mais de ${STREAM_INACTIVITY_TIMEOUT_MS / 1000}s; reconectando"))
            } else {
                Result.failure(IOException("Stream encerrado pelo servidor"))
            }
        } catch (error: Exception) {
            // An exception from connecting, reading or from onSignal lands here and is wrapped
            // with the watchdog reason or the original message as cause text.
            if (activeStreamCall === call) activeStreamCall = null
            val reason = if (watchdogTriggered.get()) {
                "Stream inativo por mais de ${STREAM_INACTIVITY_TIMEOUT_MS / 1000}s; reconectando"
            } else {
                error.message ?: error.javaClass.simpleName
            }
            Result.failure(IOException("Falha no stream: $reason", error))
        } finally {
            // Cleared only if it still holds this call, so another stream that has since replaced
            // it is not lost.
            if (activeStreamCall === call) {
                activeStreamCall = null
            }
            // Null when execute() itself threw; otherwise closing releases the connection.
            response?.close()
        }
    }

    /**
     * Cancels the current stream call, which makes the blocked read or connect throw.
     * streamJobSignalsInternal then returns a failure through its catch. The result is false when
     * no stream is registered.
     */
    fun forceReconnectStream(): Boolean {
        val active = activeStreamCall ?: return false
        active.cancel()
        return true
    }

    /**
     * Minimal SSE reader: it collects event: and data: lines until a blank line, then passes only
     * the event name on. The data text is used just to decide whether an event carried data.
     * Example: "event: order.created", "data: {...}", "" gives onSignal("order.created"). An event
     * with no data lines is dropped, and id:, retry: and other fields match no branch and are
     * ignored.
     */
    private suspend fun consumeSseStream(
        source: BufferedSource,
        onSignal: suspend (String) -> Unit,
        waitingForLine: AtomicBoolean,
        lastActivityAtMs: AtomicLong,
    ) {
        var eventName = ""
        val dataLines = mutableListOf<String>()
        while (true) {
            // The flag is set around the blocking read and reset in finally, so it is false again
            // even when the read throws after a cancel.
            waitingForLine.set(true)
            val line = try {
                source.readUtf8Line()
            } finally {
                waitingForLine.set(false)
            }
            if (line == null) break
            // Updated for every line, including ":" comment lines and blank lines, so server
            // keep-alive comments alone keep the watchdog from firing.
            lastActivityAtMs.set(System.currentTimeMillis())

            when {
                line.isEmpty() -> {
                    if (dataLines.isNotEmpty()) {
                        // A data-only event without an event: line is reported as "message".
                        val type = eventName.ifBlank { "message" }
                        onSignal(type)
                    }
                    // The event name and data are reset at every blank line, even when nothing was
                    // dispatched.
                    eventName = ""
                    dataLines.clear()
                }
                line.startsWith(":") -> {
                    continue
                }
                line.startsWith("event:", ignoreCase = true) -> {
                    eventName = line.substringAfter("event:").trim()
                }
                line.startsWith("data:", ignoreCase = true) -> {
                    // Only the one optional space after the colon and any other leading whitespace
                    // is removed; the text is kept only to count data lines.
                    dataLines += line.substringAfter("data:").trimStart()
                }
            }
        }
    }

    /**
     * Picks the endpoint by job source. Kitchen orders send status PRINTED in the body, while
     * cashier jobs send an empty object.
     */
    suspend fun markAsPrinted(job: PrintableJob): Result<Unit> {
        val config = stateStore.configFlow.first()
        val path = when (job.source) {
            JobSource.KITCHEN_ORDER -> "/agent/orders/${job.id}/printed"
            JobSource.CASHIER_SUMMARY -> "/agent/print-jobs/${job.id}/printed"
        }
        val payload = when (job.source) {
            JobSource.KITCHEN_ORDER -> buildJsonObject { put("status", JsonPrimitive("PRINTED")) }
            JobSource.CASHIER_SUMMARY -> buildJsonObject {}
        }

        val result = runRequest(path, config.agentToken, config.baseUrl, "POST", payload, config.deviceId)
        if (result.isSuccess) return Result.success(Unit)

        return Result.failure(result.exceptionOrNull() ?: IllegalStateException("Falha ao marcar impresso"))
    }

    /**
     * Returns true when this device got the order, and false on HTTP 409, meaning it was already
     * claimed elsewhere. A 404 counts as claimed, so a server without the claim endpoint still
     * lets printing go ahead. It calls executeRequest directly and keeps the HttpStatusException
     * so it can branch on the status code.
     */
    suspend fun claimOrder(job: PrintableJob): Result<Boolean> {
        val config = stateStore.configFlow.first()
        // Claiming needs a device id; without one the X-Device-Id header would be left out.
        if (config.deviceId.isBlank()) {
            return Result.failure(IllegalStateException("DeviceId nao configurado para claim"))
        }
        return withContext(Dispatchers.IO) {
            val path = "/agent/orders/${job.id}/claim"
            val result = executeRequest(path, config.agentToken, config.baseUrl, "POST", buildJsonObject { }, config.deviceId)
            if (result.isSuccess) {
                Result.success(true)
            } else {
                val exception = result.exceptionOrNull()
                when (exception) {
                    is HttpStatusException -> when (exception.statusCode) {
                        409 -> Result.success(false)
                        404 -> {
                            Log.w(TAG, "HTTP 404 em $path -> endpoint /claim ausente; usando modo compatibilidade")
                            Result.success(true)
                        }
                        else -> Result.failure(exception)
                    }
                    else -> Result.failure(exception ?: IllegalStateException("Falha no claim"))
                }
            }
        }
    }

    /**
     * Same outcome mapping as claimOrder: 409 means false, 404 means true, and other errors mean
     * failure. There is no device id check, so with a blank id the request goes out without
     * X-Device-Id.
     */
    suspend fun claimPrintJob(job: PrintableJob): Result<Boolean> {
        val config = stateStore.configFlow.first()
        return withContext(Dispatchers.IO) {
            val path = "/agent/print-jobs/${job.id}/claim"
            val result = executeRequest(path, config.agentToken, config.baseUrl, "POST", buildJsonObject { }, config.deviceId)
            if (result.isSuccess) {
                Result.success(true)
            } else {
                val exception = result.exceptionOrNull()
                when (exception) {
                    is HttpStatusException -> when (exception.statusCode) {
                        409 -> Result.success(false)
                        404 -> {
                            Log.w(TAG, "HTTP 404 em $path -> endpoint /claim ausente; usando modo compatibilidade")
                            Result.success(true)
                        }
                        else -> Result.failure(exception)
                    }
                    else -> Result.failure(exception ?: IllegalStateException("Falha no claim de print job"))
                }
            }
        }
    }

    suspend fun markPrintJobFailed(job: PrintableJob): Result<Unit> {
        val config = stateStore.configFlow.first()
        val path = "/agent/print-jobs/${job.id}/failed"
        val body = buildJsonObject { }
        return runRequest(path = path, token = config.agentToken, baseUrl = config.baseUrl, method = "POST", bodyJson = body, deviceId = config.deviceId)
            .map { Unit }
    }

    suspend fun markOrderFailed(job: PrintableJob, reason: String): Result<Unit> {
        val config = stateStore.configFlow.first()
        val path = "/agent/orders/${job.id}/failed"
        // The failure reason is cut to 500 characters before sending.
        val body = buildJsonObject { put("reason", JsonPrimitive(reason.take(500))) }
        return runRequest(path = path, token = config.agentToken, baseUrl = config.baseUrl, method = "POST", bodyJson = body, deviceId = config.deviceId)
            .map { Unit }
    }

    suspend fun markMenuAlertPlayed(alert: MenuAlert): Result<Unit> {
        val config = stateStore.configFlow.first()
        val path = "/agent/alerts/${alert.id}/played"
        val body = buildJsonObject { }
        return runRequest(path = path, token = config.agentToken, baseUrl = config.baseUrl, method = "POST", bodyJson = body, deviceId = config.deviceId)
            .map { Unit }
    }

    /**
     * Throws on a failed list request; fetchPendingJobs catches it. Each parsed job then gets its
     * own detail GET, one after another, so 3 listed jobs cost 4 requests.
     */
    private suspend fun fetchJobsByPath(
        token: String,
        baseUrl: String,
        deviceId: String,
        path: String,
        agentType: AgentType,
    ): List<PrintableJob> {
        val result = runRequest(path, token, baseUrl, "GET", deviceId = deviceId)
        if (result.isFailure) throw result.exceptionOrNull() ?: IllegalStateException("Falha API")
        val parsed = parseJobs(result.getOrNull().orEmpty(), agentType)
        Log.i(TAG, "$path retornou ${parsed.size} item(ns)")
        return parsed.map { job -> hydrateJob(job, token, baseUrl, deviceId) }
    }

    /**
     * Accepts a bare array or an object with a data or items array, and anything else yields no
     * jobs. A data field that is not an array, or an item that is not an object, throws. Items
     * without any id field are skipped. Every agentType other than KITCHEN maps to
     * CASHIER_SUMMARY.
     */
    private fun parseJobs(rawBody: String, agentType: AgentType): List<PrintableJob> {
        val root = json.parseToJsonElement(rawBody)
        val items: JsonArray = when (root) {
            is JsonArray -> root
            is JsonObject -> root["data"]?.jsonArray ?: root["items"]?.jsonArray ?: JsonArray(emptyList())
            else -> JsonArray(emptyList())
        }

        return items.mapNotNull { element ->
            val obj = element.jsonObject
            // Id lookup order is id, then orderId, then printJobId; a JSON number such as 42
            // becomes "42".
            val id = stringOrNull(obj, "id") ?: stringOrNull(obj, "orderId") ?: stringOrNull(obj, "printJobId")
            if (id.isNullOrBlank()) return@mapNotNull null
            val source = if (agentType == AgentType.KITCHEN) JobSource.KITCHEN_ORDER else JobSource.CASHIER_SUMMARY
            PrintableJob(
                id = id,
                type = stringOrNull(obj, "type") ?: agentType.name,
                payload = obj,
                source = source,
                printRequestId = stringOrNull(obj, "printRequestId"),
                printCopies = printCopies(obj),
            )
        }
    }

    /**
     * Same envelope handling as parseJobs, but only the "id" field is read as the id, and type
     * defaults to MENU_SENT.
     */
    private fun parseMenuAlerts(rawBody: String): List<MenuAlert> {
        val root = json.parseToJsonElement(rawBody)
        val items: JsonArray = when (root) {
            is JsonArray -> root
            is JsonObject -> root["data"]?.jsonArray ?: root["items"]?.jsonArray ?: JsonArray(emptyList())
            else -> JsonArray(emptyList())
        }
        return items.mapNotNull { element ->
            val obj = element.jsonObject
            val id = stringOrNull(obj, "id")
            if (id.isNullOrBlank()) return@mapNotNull null
            MenuAlert(
                id = id,
                type = stringOrNull(obj, "type") ?: "MENU_SENT",
                createdAt = stringOrNull(obj, "createdAt"),
                customerPhone = stringOrNull(obj, "customerPhone"),
                storeId = stringOrNull(obj, "storeId"),
            )
        }
    }

    /**
     * Replaces the list payload with the detail payload. If the detail request fails or gives an
     * empty object, the job is returned unchanged. A JSON parse error is not caught here and fails
     * the whole fetch. printCopies is recomputed from the detail alone. Example: the list says
     * copies 2 and the detail has no copies field, so the result is 1.
     */
    private suspend fun hydrateJob(
        job: PrintableJob,
        token: String,
        baseUrl: String,
        deviceId: String,
    ): PrintableJob {
        val detailPath = when (job.source) {
            JobSource.KITCHEN_ORDER -> "/agent/orders/${job.id}"
            JobSource.CASHIER_SUMMARY -> "/agent/print-jobs/${job.id}"
        }
        val detailResult = runRequest(
            path = detailPath,
            token = token,
            baseUrl = baseUrl,
            method = "GET",
            deviceId = deviceId,
        )
        if (detailResult.isFailure) return job

        val payload = parseDetailPayload(detailResult.getOrNull().orEmpty())
        if (payload.isEmpty()) return job

        val printRequestId = stringOrNull(payload, "printRequestId")
        return job.copy(
            payload = payload,
            printRequestId = printRequestId ?: job.printRequestId,
            printCopies = printCopies(payload),
        )
    }

    /**
     * Unwraps a data object when present, otherwise uses the root; a non-object root gives an
     * empty object, and a data field that is not an object throws.
     */
    private fun parseDetailPayload(rawBody: String): JsonObject {
        val root = json.parseToJsonElement(rawBody)
        if (root !is JsonObject) return JsonObject(emptyMap())
        return root["data"]?.jsonObject ?: root
    }

    /**
     * Moves the blocking executeRequest onto the IO dispatcher and keeps only the body text on
     * success; failures pass through unchanged.
     */
    private suspend fun runRequest(
        path: String,
        token: String,
        baseUrl: String,
        method: String,
        bodyJson: JsonObject? = null,
        deviceId: String = "",
    ): Result<String> = withContext(Dispatchers.IO) {
        executeRequest(path, token, baseUrl, method, bodyJson, deviceId).map { it.body }
    }

    /**
     * Blocking call that must run off the main thread. Only "POST" sends a body, and any other
     * method string is sent as GET. Exceptions, including an invalid URL, come back as
     * Result.failure.
     */
    private fun executeRequest(
        path: String,
        token: String,
        baseUrl: String,
        method: String,
        bodyJson: JsonObject? = null,
        deviceId: String = "",
    ): Result<RawHttpResponse> {
        return try {
            val url = normalizeBaseUrl(baseUrl)
            val finalPath = if (path.startsWith('/')) path else "/$path"
            val builder = Request.Builder()
                .url("$url$finalPath")
                .header("Authorization", "Bearer $token")
                .header("X-Agent-Token", token)
                .header("Accept", "application/json")

            if (deviceId.isNotBlank()) {
                builder.header("X-Device-Id", deviceId)
            }

            if (method == "POST") {
                // A POST without bodyJson still sends an empty JSON object.
                val body = bodyJson?.toString()?.toRequestBody("application/json".toMediaType())
                    ?: "{}".toRequestBody("application/json".toMediaType())
                builder.post(body)
            } else {
                builder.get()
            }

            val response = httpClient.newCall(builder.build()).execute()
            // use closes the response after the whole body has been read into memory; non-2xx
            // answers keep their status code in HttpStatusException.
            response.use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    Log.e(TAG, "$method $finalPath -> HTTP ${resp.code}")
                    Result.failure(HttpStatusException(resp.code, body.take(150)))
                } else {
                    Log.i(TAG, "$method $finalPath -> HTTP ${resp.code}")
                    Result.success(RawHttpResponse(statusCode = resp.code, body = body, contentType = resp.header("Content-Type")))
                }
            }
        } catch (error: Exception) {
            val message = error.message ?: error.javaClass.simpleName
            val mapped = when (error) {
                is HttpStatusException -> error
                is SocketTimeoutException -> IOException("Falha de conexao: timeout", error)
                else -> IOException("Falha de conexao: $message", error)
            }
            Result.failure(mapped)
        }
    }

    private fun normalizeBaseUrl(baseUrl: String): String {
        val trimmed = baseUrl.trim().trimEnd('/')
        return if (trimmed.endsWith("/api", ignoreCase = true)) {
            trimmed
        } else {
            "$trimmed/api"
        }
    }

    companion object {
        private const val TAG = "EmbeddedPrintAgentApi"
        /**
         * Inactivity limit for the stream, compared with the time since the last line read.
         */
        private const val STREAM_INACTIVITY_TIMEOUT_MS = 90_000L
        /**
         * How often the watchdog checks, so a dead stream is noticed between 90 and 95 seconds
         * after its last line.
         */
        private const val STREAM_WATCHDOG_CHECK_INTERVAL_MS = 5_000L
    }
}

/**
 * Carries the HTTP status so the claim methods can branch on 404 and 409; the message includes a
 * short body preview.
 */
private class HttpStatusException(val statusCode: Int, bodyPreview: String) :
    IOException("HTTP $statusCode: $bodyPreview")

/**
 * Successful HTTP result from executeRequest; runRequest uses only the body.
 */
private data class RawHttpResponse(
    val statusCode: Int,
    val body: String,
    val contentType: String?,
)

/**
 * Returns the text of a primitive, so "7" and 7 both give "7"; JSON null, a missing key, an object
 * or an array give null.
 */
private fun stringOrNull(obj: JsonObject, key: String): String? {
    val primitive = obj[key] as? JsonPrimitive
    return primitive?.contentOrNull
}

/**
 * Parses the primitive's text as an Int: 2 and "2" give 2, while 2.5 or "two" give null.
 */
private fun intOrNull(jsonObject: JsonObject, key: String): Int? {
    val primitive = jsonObject[key] as? JsonPrimitive
    return primitive?.contentOrNull?.toIntOrNull()
}

/**
 * Root fields win over the nested payload object, in the order printCopies, copies,
 * printCopiesRequired. The default is 1, and the result is clamped to 1..2. Examples: copies 3
 * gives 2, copies 0 gives 1, and no root field with payload.printCopies "2" gives 2.
 */
private fun printCopies(obj: JsonObject): Int {
    val rootCopies = intOrNull(obj, "printCopies")
        ?: intOrNull(obj, "copies")
        ?: intOrNull(obj, "printCopiesRequired")
    val payload = obj["payload"] as? JsonObject
    val payloadCopies = payload?.let { jsonObject ->
        intOrNull(jsonObject, "printCopies")
            ?: intOrNull(jsonObject, "copies")
            ?: intOrNull(jsonObject, "printCopiesRequired")
    }
    return (rootCopies ?: payloadCopies ?: 1).coerceIn(1, 2)
}
