/*
 * Builds a status update that marks the stream as reconnecting and the agent as degraded.
 */
package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.AgentRuntimeState
import com.rentatec.loja.printagent.model.DashboardStatus

/**
 * The message is fixed per instance, so each different reconnect message needs its own instance.
 */
internal class MarkStreamReconnect(private val message: String) : (DashboardStatus) -> DashboardStatus {
    override fun invoke(current: DashboardStatus): DashboardStatus = current.copy(
        apiStatus = "Reconectando",
        lastPollingMessage = message,
        agentState = AgentRuntimeState.DEGRADED,
    )
}
