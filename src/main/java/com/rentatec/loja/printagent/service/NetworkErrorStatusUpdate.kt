package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.AgentRuntimeState
import com.rentatec.loja.printagent.model.DashboardStatus

/**
 * Marks DEGRADED but leaves pollingActive and printerStatus untouched. The error decides the
 * apiStatus text.
 */
internal class NetworkErrorStatusUpdate(private val error: Throwable) : (DashboardStatus) -> DashboardStatus {
        override fun invoke(status: DashboardStatus): DashboardStatus = status.copy(
            agentState = AgentRuntimeState.DEGRADED,
            apiStatus = PollingCoordinator.toUserNetworkMessage(error),
            lastPollingMessage = "Reconectando automaticamente..."
        )
    }
