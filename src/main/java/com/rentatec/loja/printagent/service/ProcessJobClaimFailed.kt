/*
 * Builds a status update that reports a failed claim for one job, using its full id.
 */
package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus
import com.rentatec.loja.printagent.model.PrintableJob

internal class ProcessJobClaimFailed(private val job: PrintableJob) : (DashboardStatus) -> DashboardStatus {
    /**
     * Only the message changes; printer and connection status are kept.
     */
    override fun invoke(status: DashboardStatus): DashboardStatus = status.copy(
        lastPollingMessage = "Falha claim ${job.id}",
    )
}
