/*
 * Returns a copy of the status marked as reconnecting, with all other fields kept.
 */
package com.rentatec.loja.printagent.service

import com.rentatec.loja.printagent.model.DashboardStatus

internal object ClearReconnectFallbackState : (DashboardStatus) -> DashboardStatus {
    /**
     * Only the exact message "Reconectando stream" is replaced; any other message stays as it is.
     */
    override fun invoke(current: DashboardStatus): DashboardStatus = current.copy(
        apiStatus = "Reconectando",
        lastPollingMessage = if (current.lastPollingMessage == "Reconectando stream") "Reconectando automaticamente..." else current.lastPollingMessage,
    )
}
