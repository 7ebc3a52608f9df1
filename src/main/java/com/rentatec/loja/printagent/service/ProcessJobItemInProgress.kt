/*
 * Replaces only the polling message with a fixed in-progress notice; it takes no job, so one
 * shared object serves.
 */
package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus

internal object ProcessJobItemInProgress : (DashboardStatus) -> DashboardStatus {
    override fun invoke(status: DashboardStatus): DashboardStatus = status.copy(
        lastPollingMessage = "Item ja em processamento",
    )
}
