package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.AgentRuntimeState
import com.rentatec.loja.printagent.model.DashboardStatus

/**
 * Passed to updateStatus on stop; resets the connection text and clears loopRunning together with
 * the state.
 */
internal val StoppedStatusUpdate: (DashboardStatus) -> DashboardStatus = {
    it.copy(lastConnection = "Nao testado", loopRunning = false, statusMessage = "Agente parado", agentState = AgentRuntimeState.STOPPED)
}
