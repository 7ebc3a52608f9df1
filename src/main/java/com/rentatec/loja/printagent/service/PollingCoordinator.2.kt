package com.rentatec.loja.printagent.service

import android.util.Log
import com.rentatec.loja.printagent.AppContainer
import com.rentatec.loja.printagent.model.normalizePrinterFeedLines
import com.rentatec.loja.printagent.model.toPtBr
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object PollingCoordinator {
    private const val TAG = "EmbeddedPrintAgent"

    lateinit var container: AppContainer

    @Volatile
    private var pendingSync = false

    @Volatile
    private var syncRunning = false

    private val syncMutex = Mutex()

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
                updateStatus { it.copy(printTestOk = true) }
            }.onFailure { e ->
                val msg = e.message ?: "Erro desconhecido"
                container.logger.error("PRINT", "Falha teste impressao: $msg")
                updateStatus { it.copy(printTestOk = false) }
            }
    }

    // Runs one cycle; triggers arriving while a cycle runs are coalesced into a follow-up "pending" cycle.
    internal suspend fun runCycle(trigger: String) {
        var shouldRun = false
        // The lock only guards the flags; cycles run outside it, so callers wait only briefly.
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
                // Cleared before the cycle, so only triggers arriving during this run request
                // another pass.
                syncMutex.withLock { pendingSync = false }
                runCycleOnce(nextTrigger)
                // Checking pendingSync and clearing syncRunning under one lock means a trigger
                // arriving after this point starts its own cycle, and one arriving before it
                // forces another loop, so no trigger is lost.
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
            // Without this reset, one failed cycle (cancellation included) would leave syncRunning
            // true and turn every later trigger into a pending flag that nothing consumes.
            syncMutex.withLock { syncRunning = false }
            throw e
        }
    }

}
