/*
 * Tracks one validated network and keeps PollingCoordinator's shared network flags in step with
 * it. A network counts only once it reports both the internet and validated capabilities. The
 * first such network after none triggers an immediate reconnect, and a different one triggers a
 * stream renewal. Losing the tracked network clears the flags, marks the agent DEGRADED and logs
 * the loss.
 */
package com.rentatec.loja.printagent.service

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.rentatec.loja.printagent.model.AgentRuntimeState
import kotlinx.coroutines.launch

internal class NetworkMonitorCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // A conectividade real é tratada em onCapabilitiesChanged.
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val validated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Updates without internet or validation return before the tracked network id or the flags
        // change.
        if (!hasInternet || !validated) return

        val previousNetworkId = PollingCoordinator.currentValidatedNetworkId
        val currentNetworkId = network.toString()
        PollingCoordinator.currentValidatedNetworkId = currentNetworkId
        PollingCoordinator.hasValidatedInternet = true

        // For example, null followed by network A requests an immediate reconnect, A followed by B
        // renews the stream, and repeated callbacks for A do nothing.
        when {
            previousNetworkId == null -> PollingCoordinator.requestImmediateReconnect("Internet voltou")
            previousNetworkId != currentNetworkId -> {
                PollingCoordinator.requestStreamReconnectForNetworkChange("Mudanca de rede detectada")
            }
            else -> Unit
        }
    }

    override fun onLost(network: Network) {
        // A lost network other than the tracked one is ignored, so a secondary network dropping
        // does not degrade the agent.
        if (PollingCoordinator.currentValidatedNetworkId != network.toString()) return

        PollingCoordinator.currentValidatedNetworkId = null
        PollingCoordinator.hasValidatedInternet = false
        PollingCoordinator.sseConnected = false
        PollingCoordinator.setAgentState(
            state = AgentRuntimeState.DEGRADED,
            apiStatus = "Conexão instável",
            message = "Reconectando automaticamente..."
        )
        PollingCoordinator.scope.launch {
            PollingCoordinator.container.logger.info("NETWORK", "Internet perdida")
        }
    }
}
