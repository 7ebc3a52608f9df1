/*
 * Keeps the agent's whole persisted state (config, logs, per-job print records and runtime state)
 * as one JSON document in a Jetpack DataStore. The flows re-emit on every write, and each mutation
 * is a read-modify-write done inside `updateData`, so concurrent calls from coroutines don't lose
 * each other's changes. A job is claimed with `tryMarkProcessing`, which refuses jobs already in
 * progress or acknowledged remotely. The mark functions then record an outcome and clear the
 * processing flag, and `releaseProcessing` drops a claim without recording one.
 */
package com.rentatec.loja.printagent.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.Serializer
import androidx.datastore.dataStore
import com.rentatec.loja.printagent.model.AgentConfig
import com.rentatec.loja.printagent.model.AgentRuntimeState
import com.rentatec.loja.printagent.model.AppState
import com.rentatec.loja.printagent.model.LogEntry
import com.rentatec.loja.printagent.model.LogLevel
import com.rentatec.loja.printagent.model.ProcessedItem
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * The `dataStore` delegate yields one DataStore per process for this file name, and DataStore
 * needs exactly one active instance per file.
 */
val Context.appStateDataStore: DataStore<AppState> by dataStore(
    fileName = "rentatec_agent_state.json",
    serializer = AppStateSerializer,
)

class LocalStateStore(context: Context) {
    private val dataStore = context.appStateDataStore

    val appStateFlow: Flow<AppState> = dataStore.data

    val configFlow: Flow<AgentConfig> = dataStore.data.map { it.config }
    val logsFlow: Flow<List<LogEntry>> = dataStore.data.map { it.logs }

    suspend fun updateConfig(config: AgentConfig) {
        dataStore.updateData { current ->
            current.copy(config = config)
        }
    }

    suspend fun addLog(level: LogLevel, eventType: String, message: String) {
        val now = System.currentTimeMillis()
        dataStore.updateData { current ->
            val next = buildList {
                // The newest entry is placed first, with both timestamps set to the same instant
                // and the message cut to 300 characters.
                add(LogEntry(now, now, level, eventType, message.take(300)))
                addAll(current.logs)
            }
            // Because the new entry is prepended, the cap drops the oldest entries; for example,
            // 250 stored plus 1 new gives 251, trimmed to 250.
            current.copy(logs = next.take(250))
        }
    }

    suspend fun clearLogs() {
        dataStore.updateData { it.copy(logs = emptyList()) }
    }

    suspend fun clearProcessedItems() {
        dataStore.updateData { it.copy(processedItems = emptyMap()) }
    }

    suspend fun getProcessedItem(jobId: String): ProcessedItem? {
        // Reads a single snapshot, so the answer can be stale by the time the caller acts on it;
        // claiming must go through `tryMarkProcessing`.
        return appStateFlow.first().processedItems[jobId]
    }

    suspend fun tryMarkProcessing(jobId: String): Boolean {
        // `updateData` returns the new state, not whether the claim succeeded, so the transform
        // reports that through this captured flag.
        var canProcess = false
        dataStore.updateData { current ->
            val now = System.currentTimeMillis()
            val existing = current.processedItems[jobId]
            // Only in-progress or remotely acknowledged jobs are refused, so a job that failed or
            // printed without acknowledgement can be claimed again.
            if (existing?.processing == true || existing?.acknowledgedRemote == true) {
                current
            } else {
                canProcess = true
                val item =
                    existing?.copy(processing = true, updatedAt = now, error = "")
                        ?: ProcessedItem(jobId = jobId, processing = true, updatedAt = now)
                current.copy(processedItems = current.processedItems + (jobId to item))
            }
        }
        return canProcess
    }

    suspend fun markPrintedLocal(jobId: String) {
        dataStore.updateData { current ->
            val now = System.currentTimeMillis()
            // A job missing from the map gets a fresh record, so an outcome is stored even without
            // a prior claim.
            val item = (current.processedItems[jobId]
                ?: ProcessedItem(jobId = jobId)).copy(
                processing = false,
                printed = true,
                acknowledgedRemote = false,
                updatedAt = now,
                printedAt = now,
                error = ""
            )
            current.copy(processedItems = current.processedItems + (jobId to item))
        }
    }

    // Setting `acknowledgedRemote` here makes every later `tryMarkProcessing` for this job return
    // false.
    suspend fun markPrinted(jobId: String) {
        dataStore.updateData { current ->
            val now = System.currentTimeMillis()
            val item = (current.processedItems[jobId] ?: ProcessedItem(jobId = jobId)).copy(
                processing = false,
                printed = true,
                printedAt = now,
                acknowledgedRemote = true,
                error = "",
                updatedAt = now
            )
            current.copy(processedItems = current.processedItems + (jobId to item))
        }
    }

    suspend fun markAckFailed(jobId: String, error: String) {
        dataStore.updateData { current ->
            val now = System.currentTimeMillis()
            // `printedAt` is left as it was, and the error is cut to 150 characters.
            val item = (current.processedItems[jobId] ?: ProcessedItem(jobId = jobId)).copy(
                processing = false,
                printed = true,
                acknowledgedRemote = false,
                error = error.take(150),
                updatedAt = now
            )
            current.copy(processedItems = current.processedItems + (jobId to item))
        }
    }

    suspend fun markFailed(jobId: String, error: String) {
        dataStore.updateData { current ->
            val now = System.currentTimeMillis()
            // Clearing `printed` and `acknowledgedRemote` leaves the job claimable again.
            val item = (current.processedItems[jobId] ?: ProcessedItem(jobId = jobId)).copy(
                processing = false,
                printed = false,
                acknowledgedRemote = false,
                error = error.take(150),
                updatedAt = now
            )
            current.copy(processedItems = current.processedItems + (jobId to item))
        }
    }

    suspend fun releaseProcessing(jobId: String) {
        dataStore.updateData { current ->
            val existing = current.processedItems[jobId] ?: return@updateData current
            current.copy(processedItems = current.processedItems + (jobId to existing.copy(processing = false)))
        }
    }

    suspend fun setAgentState(state: AgentRuntimeState) {
        dataStore.updateData { it.copy(agentState = state) }
    }
}

/**
 * Stores AppState as JSON; unknown keys are skipped so older and newer files still decode.
 */
object AppStateSerializer : Serializer<AppState> {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * DataStore serves this value when no file exists yet.
     */
    override val defaultValue: AppState = AppState()

    override suspend fun readFrom(input: InputStream): AppState =
        json.decodeFromString(AppState.serializer(), input.readBytes().decodeToString())

    override suspend fun writeTo(t: AppState, output: OutputStream) {
        output.write(json.encodeToString(AppState.serializer(), t).encodeToByteArray())
    }
}
