package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus
import com.rentatec.loja.printagent.model.PrintableJob

/**
 * Sets printerStatus back to connected, replacing an earlier unavailable state after a print.
 */
internal class ProcessJobPrinted(private val job: PrintableJob) : (DashboardStatus) -> DashboardStatus {
    override fun invoke(status: DashboardStatus): DashboardStatus = status.copy(
        printerStatus = "Conectada",
        lastPollingMessage = "Impresso: ${job.id}",
    )
}
