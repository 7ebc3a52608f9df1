/*
 * Builds a status update for a job that was printed locally but whose API report failed.
 */
package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus
import com.rentatec.loja.printagent.model.PrintableJob

internal class ProcessJobPrintedLocalApiFailureRetry(private val job: PrintableJob) :
    (DashboardStatus) -> DashboardStatus {
    /**
     * Only the message changes, using the full job id; printerStatus and connection status are
     * kept.
     */
    override fun invoke(status: DashboardStatus): DashboardStatus = status.copy(
        lastPollingMessage = "Impresso local, falha API ${job.id}",
    )
}
