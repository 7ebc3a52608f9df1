/*
 * Refreshes only apiStatus from PollingCoordinator and leaves every other dashboard field,
 * including pollingActive and messages, as it was.
 */
package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus

internal object CycleResetStatusUpdate : (DashboardStatus) -> DashboardStatus {
        override fun invoke(status: DashboardStatus): DashboardStatus = status.copy(
            apiStatus = PollingCoordinator.resolveApiStatus()
        )
    }
