package com.rentatec.loja.printagent.service

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.rentatec.loja.printagent.AppContainer
import com.rentatec.loja.printagent.model.AgentRuntimeState
import com.rentatec.loja.printagent.model.AgentType
import com.rentatec.loja.printagent.model.PrintMode
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

object PollingCoordinator {
    /** 1s, 2s, 5s, 10s, 30s, 60s then 60s indefinitely */
    private val STREAM_BACKOFF_DELAYS_MS = longArrayOf(1_000L, 2_000L, 5_000L, 10_000L, 30_000L, 60_000L)
    private const val STREAM_FAILURE_MESSAGE = "Erro ao conectar ao servidor"
    private const val NO_INTERNET_MESSAGE = "Sem conexão com a internet"
    private const val SSE_POLLING_INTERVAL_MS = 60_000L
    private const val POLLING_ONLY_INTERVAL_MS = 10_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private const val DOMAIN_ORDER_READY = "order.ready"
    private const val DOMAIN_ORDER_PRINTED = "order.printed"
    private const val DOMAIN_ORDER_UPDATED = "order.updated"
    private const val DOMAIN_MENU_READY = "menu-sent.ready"
    private const val DOMAIN_PRINT_JOB_READY = "print-job.ready"

    @Volatile
    private var hasValidatedInternet = true
    private var connectivityManager: ConnectivityManager? = null

    @Volatile
    private var sseConnected = false
    @Volatile
    private var currentValidatedNetworkId: String? = null
    @Volatile
    private var backoffAttempt = 0
    @Volatile
    private var lastLoggedPollingIntervalMs = 0L
    private lateinit var container: AppContainer

    private fun refreshNetworkState() {
        // Until a manager is set, this leaves the state unchanged, so hasValidatedInternet keeps
        // its default of true.
        val manager = connectivityManager ?: return
        val network = manager.activeNetwork
        val capabilities = network?.let { manager.getNetworkCapabilities(it) }
        val hasNetwork =
            capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        hasValidatedInternet = hasNetwork
        // The id is set only for a validated network and is null otherwise.
        currentValidatedNetworkId = if (hasNetwork) network.toString() else null
    }

    private fun currentPollingIntervalMs(): Long =
        if (!hasValidatedInternet || (sseConnected && isStreamHealthy())) {
            SSE_POLLING_INTERVAL_MS
        } else {
            POLLING_ONLY_INTERVAL_MS
        }

    private fun logPollingInterval(intervalMs: Long) {
        // Only a change in the interval gets past this check.
        if (lastLoggedPollingIntervalMs == intervalMs) {
            return
        }

        lastLoggedPollingIntervalMs = intervalMs
        scope.launch {
        }
    }

    private fun nextBackoffDelayMs(): Long {
        // The index is clamped and the counter stops at the last index, so attempts 0..5 give 1s,
        // 2s, 5s, 10s, 30s and 60s, and every later call stays at 60s.
        val delayMs = STREAM_BACKOFF_DELAYS_MS[backoffAttempt.coerceAtMost(STREAM_BACKOFF_DELAYS_MS.lastIndex)]
        if (backoffAttempt < STREAM_BACKOFF_DELAYS_MS.lastIndex) {
            backoffAttempt += 1
        }
        return delayMs
    }

    // Returns null when no reconnect signal arrived within delayMs.
    private suspend fun waitForReconnectSignal(delayMs: Long): Unit? =
        withTimeoutOrNull(delayMs) {
        }

    private fun setAgentState(state: AgentRuntimeState, apiStatus: String, message: String? = null) {
        updateStatus {
            it.copy(agentState = state, apiStatus = apiStatus, message = message)
        }
        // The status update runs at once, while persisting the state is launched separately and
        // may finish later.
        scope.launch { container.stateStore.setAgentState(state) }
    }

    private fun Throwable.toUserNetworkMessage(): String {
        val message = this.message.orEmpty()
        val cause = rootCause()
        val directHostFailure =
            cause is UnknownHostException ||
                cause is UnknownServiceException ||
                message.contains("Unable to resolve host", ignoreCase = true) ||
                message.contains("No address associated", ignoreCase = true)

        // Host-resolution failures are checked first, so they report no internet even when the
        // message also mentions a timeout. Every other outcome shows the generic server message.
        return when {
            directHostFailure -> NO_INTERNET_MESSAGE
            cause is SocketTimeoutException ||
                cause is ConnectException ||
                message.contains("timeout", ignoreCase = true) ||
                message.contains("timed out", ignoreCase = true) ||
                message.contains("Failed to connect", ignoreCase = true) -> STREAM_FAILURE_MESSAGE
            message.contains("HTTP 5", ignoreCase = true) -> STREAM_FAILURE_MESSAGE
            else -> STREAM_FAILURE_MESSAGE
        }
    }

    private fun Throwable.rootCause(): Throwable {
        var current: Throwable = this
        while (current.cause != null && current.cause != current) {
            current = current.cause ?: break
        }
        return current
    }

    private suspend fun shouldProcessStreamEvent(eventName: String): Boolean {
        // Config is read fresh for each event, so a mode or type change applies from the next
        // event on.
        val config = container.stateStore.configFlow.first()

        // Notification-only mode ignores the agent type. It accepts order.printed and
        // order.updated, which no print mode accepts, and drops print-job.ready.
        if (config.printMode == PrintMode.NOTIFICATION_ONLY) {
            return eventName.equals(DOMAIN_ORDER_READY, ignoreCase = true) ||
                eventName.equals(DOMAIN_ORDER_PRINTED, ignoreCase = true) ||
                eventName.equals(DOMAIN_ORDER_UPDATED, ignoreCase = true) ||
                eventName.equals(DOMAIN_MENU_READY, ignoreCase = true)
        }
        // The match covers every AgentType. menu-sent.ready passes for all of them.
        return when (config.agentType) {
            AgentType.KITCHEN -> eventName.equals(DOMAIN_ORDER_READY, ignoreCase = true) ||
                eventName.equals(DOMAIN_MENU_READY, ignoreCase = true)
            AgentType.CASHIER -> eventName.equals(DOMAIN_PRINT_JOB_READY, ignoreCase = true) ||
                eventName.equals(DOMAIN_MENU_READY, ignoreCase = true)
            AgentType.BOTH ->
                eventName.equals(DOMAIN_ORDER_READY, ignoreCase = true) ||
                    eventName.equals(DOMAIN_PRINT_JOB_READY, ignoreCase = true) ||
                    eventName.equals(DOMAIN_MENU_READY, ignoreCase = true)
        }
    }

}
