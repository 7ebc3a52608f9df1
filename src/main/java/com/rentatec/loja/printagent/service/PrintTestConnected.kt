package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus

/**
 * Touches only printerStatus; the polling message and connection status stay unchanged.
 */
internal object PrintTestConnected : (DashboardStatus) -> DashboardStatus {
    override fun invoke(status: DashboardStatus): DashboardStatus = status.copy(
        printerStatus = "Conectada",
    )
}
