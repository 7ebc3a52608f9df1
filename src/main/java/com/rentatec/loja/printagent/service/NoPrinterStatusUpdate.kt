/*
 * Shows the dashboard idle with no printer, using fixed printer and waiting texts, polling marked
 * inactive, and apiStatus recomputed from PollingCoordinator.
 */
package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus

internal object NoPrinterStatusUpdate : (DashboardStatus) -> DashboardStatus {
        override fun invoke(status: DashboardStatus): DashboardStatus = status.copy(
            apiStatus = PollingCoordinator.resolveApiStatus(),
            printerStatus = "Sem impressora",
            pollingActive = false,
            lastPollingMessage = "Aguardando novos pedidos"
        )
    }
