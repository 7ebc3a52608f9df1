/*
 * Builds a status update reporting that no printer is available for the given job.
 */
package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus
import com.rentatec.loja.printagent.model.PrintableJob

internal class NotificationOnlyNoPrinter(private val job: PrintableJob) : (DashboardStatus) -> DashboardStatus {
    /**
     * Only the first six characters of the job id appear, upper-cased; an id such as "ab12cd34"
     * shows as "AB12CD".
     */
    override fun invoke(status: DashboardStatus): DashboardStatus = status.copy(
        printerStatus = "Sem impressora",
        lastPollingMessage = "Sem impressora: ${job.id.take(6).uppercase()}",
    )
}
