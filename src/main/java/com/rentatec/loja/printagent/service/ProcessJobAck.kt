package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus
import com.rentatec.loja.printagent.model.PrintableJob

/**
 * Replaces only the message, using the full job id; printerStatus is kept.
 */
internal class ProcessJobAck(private val job: PrintableJob) : (DashboardStatus) -> DashboardStatus {
    override fun invoke(status: DashboardStatus): DashboardStatus = status.copy(
        lastPollingMessage = "ACK confirmado: ${job.id}",
    )
}
