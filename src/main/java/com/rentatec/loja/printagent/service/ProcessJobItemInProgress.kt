package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus

/**
 * A singleton rather than a class, because the message carries no job id.
 */
internal object ProcessJobItemInProgress : (DashboardStatus) -> DashboardStatus {
    override fun invoke(st: DashboardStatus): DashboardStatus = st.copy(
        lastPollingMessage = "Item ja em processamento",
    )
}
