/*
 * Lists the agent's runtime phases, which are persisted in `AppState` via `setAgentState`.
 */
package com.rentatec.loja.printagent.model

enum class AgentRuntimeState {
    STOPPED,
    STARTING,
    CONNECTED,
    DEGRADED,
    BACKOFF,
    SLEEPING,
}
