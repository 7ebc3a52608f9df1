package com.rentatec.loja.printagent.service

import android.util.Log
import com.rentatec.loja.printagent.AppContainer
import kotlinx.coroutines.flow.first

object PollingCoordinator {
    /**
     * Must be assigned before any cycle runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer

    /**
     * Volatile so cycles started from different threads see the latest priming state.
     */
    @Volatile
    private var notificationOnlyPrimed: Boolean = false

    /**
     * The finally block logs the end of every cycle, including early returns and exceptions, which
     * are not caught here and reach the caller.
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
                updateStatus { FetchErrorStatus.invoke(jobsError) }
                // A failed fetch ends the cycle before the config is read or any job is touched.
                return
            }

            val jobs = jobsResult.getOrDefault(emptyList())
            val config = container.stateStore.configFlow.first()
            Log.i("EmbeddedPrintAgent", "Fila retornou ${jobs.size} item(ns); agentType=${config.agentType}; printMode=${config.printMode}; paper=${config.printerPaperSize}")

            // No modo "Notificação apenas", o primeiro ciclo após ativar registra os pendentes
            // como já conhecidos, sem processá-los; nos ciclos seguintes, só os jobs ainda não
            // conhecidos são processados. "Conhecido" = printed=true no store.
            val notificationOnly = config.printMode == com.rentatec.loja.printagent.model.PrintMode.NOTIFICATION_ONLY
            if (!notificationOnly) {
                // Leaving notification-only mode clears priming, so switching back marks the
                // current queue as known again instead of notifying it.
                notificationOnlyPrimed = false
            }
            val menuAlerts = emptyList<com.rentatec.loja.printagent.model.MenuAlert>()
            if (notificationOnly && !notificationOnlyPrimed) {
                // Priming only records the keys; none of these jobs is processed, now or later.
                jobs.forEach { container.stateStore.markPrinted(notificationOnlyJobKey(it)) }
                notificationOnlyPrimed = true
                updateStatus { PrimedStatus }
                menuAlerts.forEach { processMenuAlert(it) }
                return
            }
            val jobsToProcess = if (notificationOnly) {
                // A job with no stored item counts as new, the same as one stored with printed
                // false.
                jobs.filter { container.stateStore.getProcessedItem(notificationOnlyJobKey(it))?.printed != true }
            } else {
                jobs
            }

            if (jobsToProcess.isEmpty() && menuAlerts.isEmpty()) {
                val statusMessage = when {
                    notificationOnly -> "Aguardando novos pedidos"
                    trigger == "safety" -> if (isStreamHealthy()) "Aguardando pedidos" else "Reconectando automaticamente..."
                    trigger == "reconnect" -> "Reconectando automaticamente..."
                    trigger == "stream" -> "Sem itens pendentes"
                    else -> "Sem itens pendentes"
                }
                updateStatus {
                    StatusMessage.invoke(statusMessage)
                }
                return
            }

            if (jobsToProcess.isNotEmpty()) {
                val plural = if (notificationOnly) "${jobsToProcess.size} novo(s) pedido(s)" else "${jobsToProcess.size} item(ns) pendente(s)"
                updateStatus { PendingStatus.invoke(plural) }
                container.logger.info("AGENTE", "${jobsToProcess.size} item(ns) encontrado(s)")
            } else {
                updateStatus { IdleStatus }
            }

            jobsToProcess.forEach { processJob(it) }
            menuAlerts.forEach { processMenuAlert(it) }
        } finally {
            container.logger.info("AGENTE", "Sync finalizado: $trigger")
            Log.i("EmbeddedPrintAgent", "sync finished trigger=$trigger")
        }
    }

}
