/*
 * Builds a status update for a failed print of one job.
 */
package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus
import com.rentatec.loja.printagent.model.PrintableJob

internal class ProcessJobPrintError(private val job: PrintableJob) : (DashboardStatus) -> DashboardStatus {
    /**
     * Both printerStatus and the message change, so the printer shows as unavailable until a later
     * update sets it again.
     */
    override fun invoke(status: DashboardStatus): DashboardStatus = status.copy(
        printerStatus = "Impressora indispon\u00edvel",
        lastPollingMessage = "Erro ao imprimir ${job.id}",
    )
}
