/*
 * Writes the current agent state both to the container's logger under the AGENTE tag and to
 * Android logcat.
 */
package com.rentatec.loja.printagent.service

import android.util.Log
import com.rentatec.loja.printagent.model.AgentRuntimeState

internal suspend fun logAgentState(state: AgentRuntimeState) {
    PollingCoordinator.container.logger.info("AGENTE", "Estado atual do agente: $state")
    Log.i("EmbeddedPrintAgent", "Estado atual do agente: $state")
}
