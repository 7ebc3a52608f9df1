/*
 * Puts the dashboard in its not-configured state with fixed texts and polling marked inactive,
 * while agentState and printerStatus keep their current values.
 */
package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus

internal object NotConfiguredStatusUpdate : (DashboardStatus) -> DashboardStatus {
        override fun invoke(status: DashboardStatus): DashboardStatus = status.copy(
            apiStatus = "Nao configurado",
            pollingActive = false,
            lastPollingMessage = "Agente nao inicializado"
        )
    }
