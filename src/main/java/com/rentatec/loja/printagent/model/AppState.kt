/*
 * The root persisted document; the defaults let an empty or partial JSON file decode into a
 * stopped agent with no logs.
 */
package com.rentatec.loja.printagent.model

import kotlinx.serialization.Serializable

@Serializable
data class AppState(
    val config: AgentConfig = AgentConfig(),
    val logs: List<LogEntry> = emptyList(),
    val processedItems: Map<String, ProcessedItem> = emptyMap(),
    val agentState: AgentRuntimeState = AgentRuntimeState.STOPPED,
)
