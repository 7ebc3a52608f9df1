/*
 * Ends a polling cycle on the dashboard by marking polling inactive and showing the given message.
 */
package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus

internal class CycleMessageStatusUpdateB(private val message: String) : (DashboardStatus) -> DashboardStatus {
        /**
         * apiStatus is resolved from PollingCoordinator on each invocation, not when the update is
         * built.
         */
        override fun invoke(status: DashboardStatus): DashboardStatus = status.copy(
            apiStatus = PollingCoordinator.resolveApiStatus(),
            pollingActive = false,
            lastPollingMessage = message
        )
    }
