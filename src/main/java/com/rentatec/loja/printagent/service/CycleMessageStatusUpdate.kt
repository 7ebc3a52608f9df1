/*
 * A DashboardStatus transform passed wherever a function from DashboardStatus to DashboardStatus
 * is expected. Each call reads PollingCoordinator.resolveApiStatus() again, so apiStatus reflects
 * the moment the update is applied.
 */
package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus

/**
 * Keeps state and printerStatus. Polling is shown off with the given message.
 */
internal class CycleMessageStatusUpdate(private val message: String) : (DashboardStatus) -> DashboardStatus {
        override fun invoke(status: DashboardStatus): DashboardStatus = status.copy(
            apiStatus = PollingCoordinator.resolveApiStatus(),
            pollingActive = false,
            lastPollingMessage = message
        )
    }
