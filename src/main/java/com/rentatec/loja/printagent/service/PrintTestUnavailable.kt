/*
 * Sets only printerStatus to unavailable; the polling message and connection status are kept.
 */
package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus

internal object PrintTestUnavailable : (DashboardStatus) -> DashboardStatus {
    override fun invoke(status: DashboardStatus): DashboardStatus = status.copy(
        printerStatus = "Impressora indispon\u00edvel",
    )
}
