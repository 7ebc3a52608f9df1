package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.AppContainer
import com.rentatec.loja.printagent.model.MenuAlert

internal object PollingCoordinator {
    private lateinit var container: AppContainer

    // Handles one menu alert: checks its stored state, sends the acknowledgement and records the outcome.
    // An alert that was already played but not yet acknowledged only gets its acknowledgement retried.
    private suspend fun processMenuAlert(alert: MenuAlert) {
        val key = "menu-alert:${alert.id}"
        val existing = container.stateStore.getProcessedItem(key)
        if (existing?.printed == true && existing.acknowledgedRemote) return
        val ackOnly = existing?.printed == true && !existing.acknowledgedRemote
        // This retry path never takes the processing claim, so it never needs to release one.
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
        // Only one caller may work on a key at a time; if the claim is already held, this alert is
        // left for a later poll.
        if (!container.stateStore.tryMarkProcessing(key)) return

        try {
            if (!ackOnly) {
                container.apiClient.markMenuAlertPlayed(alert)
                    .onSuccess {
                        container.stateStore.markPrinted(key)
                    }
                    .onFailure {
                        val message = it.message ?: "Falha ao confirmar alerta de menu"
                        // A failed first acknowledgement is recorded with markFailed, not
                        // markAckFailed as in the retry path.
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
            // Releases the claim on every path; otherwise the key would stay claimed and later
            // polls would skip it.
            container.stateStore.releaseProcessing(key)
        }
    }
}
