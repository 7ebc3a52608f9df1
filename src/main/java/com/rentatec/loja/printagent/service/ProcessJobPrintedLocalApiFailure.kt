package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus
import com.rentatec.loja.printagent.model.PrintableJob

/**
 * The message reports a local print with an API failure; printerStatus is left untouched.
 */
internal class ProcessJobPrintedLocalApiFailure(private val job: PrintableJob) :
    (DashboardStatus) -> DashboardStatus {
    override fun invoke(status: DashboardStatus): DashboardStatus = status.copy(
        lastPollingMessage = "Impresso local, falha API ${job.id}",
    )
}
