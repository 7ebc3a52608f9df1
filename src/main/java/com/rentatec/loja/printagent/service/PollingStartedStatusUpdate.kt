package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus

internal object PollingStartedStatusUpdate : (DashboardStatus) -> DashboardStatus {
        /**
         * Only sets pollingActive. State, apiStatus and messages keep their prior values.
         */
        override fun invoke(status: DashboardStatus): DashboardStatus = status.copy(pollingActive = true)
    }
