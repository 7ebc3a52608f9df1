package com.rentatec.loja.printagent.service

import android.util.Log
import com.rentatec.loja.printagent.AppContainer
import com.rentatec.loja.printagent.model.AgentType
import com.rentatec.loja.printagent.model.JobSource
import com.rentatec.loja.printagent.model.PrintMode
import com.rentatec.loja.printagent.model.PrintableJob
import com.rentatec.loja.printagent.model.normalizePrinterFeedLines
import kotlinx.coroutines.flow.first

object PollingCoordinator {
    /**
     * Must be assigned before processJob runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var container: AppContainer

    // Claims, prints and acknowledges one print job.
    private suspend fun processJob(job: PrintableJob) {
        // Config is read once per job, so every copy uses the same mode and printer settings.
        val config = container.stateStore.configFlow.first()
        // Notification-only mode returns here, before the dedup key, claim and print steps.
        if (config.printMode == PrintMode.NOTIFICATION_ONLY) {
            processNotificationOnlyJob(job)
            return
        }
        // Dedup key per job. A kitchen order uses printRequestId when present, so a new print
        // request for the same order gets its own key. A kitchen order with id 42 and no
        // printRequestId gives "KITCHEN_ORDER:42".
        val key = when (job.source) {
            JobSource.KITCHEN_ORDER -> "${job.source}:${job.printRequestId ?: job.id}"
            JobSource.CASHIER_SUMMARY -> "${job.source}:${job.id}"
        }
        val existing = container.stateStore.getProcessedItem(key)
        // Printed and acknowledged means the job is fully done, so it is skipped.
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
                        status = "FALHA ACK",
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
                        status = "ACK CONFIRMADO",
                        lastSource = job.source.name,
                        lastJobId = job.id,
                        updatedAt = System.currentTimeMillis()
                    )
                }
            }
            return
        }

        // This sits outside the try, so a false result returns without the finally releasing a
        // mark held by another run.
        if (!container.stateStore.tryMarkProcessing(key)) return

        try {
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
                        status = "FALHA CLAIM",
                        lastSource = job.source.name,
                        lastJobId = job.id,
                        updatedAt = System.currentTimeMillis()
                    )
                }
                return
            }
            // A successful claim that returns false means the job is not available to this agent.
            // The key is released without marking a failure.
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
            // The bytes are built once and sent again for each copy.
            val bytes = container.escPosFormatter.buildJobBytes(
                job = job,
                agentType = agentType,
                paperSize = config.printerPaperSize,
                cutEnabled = config.printerCutEnabled,
                feedEnabled = config.printerFeedEnabled,
                feedLines = normalizePrinterFeedLines(config.printerFeedLines)
            )
            // Copies are limited to 1..2: zero or negative gives 1, and 5 gives 2.
            val copies = job.printCopies.coerceIn(1, 2)
            var currentCopy = 1
            var failure: Throwable? = null
            // Printing stops at the first failed copy, and currentCopy keeps its number. If copies
            // = 2 and the second fails, the message says "via 2/2".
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

            // A failed print never reaches markPrintedLocal. The key is marked failed and the
            // failure is reported to the API.
            if (failure != null) {
                val msg = failure.message ?: "Erro de impressao"
                val errorMsg = "Falha ao imprimir via $currentCopy/$copies do pedido ${job.id}; pedido nao sera marcado PRINTED"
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
                        status = "FALHA IMPRESSAO",
                        lastSource = job.source.name,
                        lastJobId = job.id,
                        updatedAt = System.currentTimeMillis()
                    )
                }
                return
            }

            // The job is marked printed locally before the ACK. If the ACK fails, a later run
            // takes the ACK-only branch instead of printing again.
            container.stateStore.markPrintedLocal(key)
            val ack = container.apiClient.markAsPrinted(job)
            ack.onFailure { throwable ->
                val msg = throwable.message ?: "Falha ao marcar impresso"
                container.stateStore.markAckFailed(key, msg)
                container.logger.error("API", "Impresso local, mas falha ao marcar ${job.id}: $msg")
                updateStatus {
                    it.copy(
                        status = "FALHA ACK",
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
                    status = "IMPRESSO",
                    lastSource = job.source.name,
                    lastJobId = job.id,
                    updatedAt = System.currentTimeMillis()
                )
            }
        } catch (error: Exception) {
            val errorMessage = error.message ?: "Erro inesperado"
            container.stateStore.markFailed(key, errorMessage)
            container.logger.error("PRINT", "Erro inesperado ${job.id}: $errorMessage")
        } finally {
            // Runs on every exit from the try, including the early returns, so the processing mark
            // is always released.
            container.stateStore.releaseProcessing(key)
        }
    }
}
