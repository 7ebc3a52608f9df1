/*
 * Returns a DashboardStatus copy with the given apiStatus and agentState, and with polling marked
 * inactive.
 */
package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.AgentRuntimeState
import com.rentatec.loja.printagent.model.DashboardStatus

internal class AgentStateStatusUpdate(
        private val apiStatus: String,
        private val message: String?,
        private val state: AgentRuntimeState
    ) : (DashboardStatus) -> DashboardStatus {
        override fun invoke(current: DashboardStatus): DashboardStatus {
            // A null message keeps current.lastPollingMessage rather than clearing it, and every
            // field not named here is copied unchanged.
            return current.copy(
                apiStatus = apiStatus,
                pollingActive = false,
                lastPollingMessage = message ?: current.lastPollingMessage,
                agentState = state
            )
        }
    }
