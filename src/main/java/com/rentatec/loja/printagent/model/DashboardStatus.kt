/*
 * Carries one immutable snapshot of agent, API and printer status for display; every field has a
 * default, so DashboardStatus() gives the stopped, never-updated state.
 */
package com.rentatec.loja.printagent.model

data class DashboardStatus(
    val apiStatus: String = "Nao testado",
    val printerStatus: String = "Nao testado",
    val pollingActive: Boolean = false,
    val lastPollingMessage: String = "Agente parado",
    val agentState: AgentRuntimeState = AgentRuntimeState.STOPPED,
    val sseConnected: Boolean = false,
    val lastSource: String? = null,
    val lastJobId: String? = null,
    val lastPrintedJobId: String? = null,
    val lastError: String? = null,
    val updatedAt: Long = 0L,
)
