package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.AgentRuntimeState
import com.rentatec.loja.printagent.model.DashboardStatus

/**
 * Passed to updateStatus on stop; resets the connection text and clears pollingActive together with
 * the state.
 */
internal val StoppedStatusUpdate: (DashboardStatus) -> DashboardStatus = {
    it.copy(apiStatus = "Nao testado", pollingActive = false, lastPollingMessage = "Agente parado", agentState = AgentRuntimeState.STOPPED)
}
