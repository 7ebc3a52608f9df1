package com.rentatec.loja.ui

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatec.loja.data.StoreRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MoreViewModel(private val repo: StoreRepository) : ViewModel() {

    private var billingPollingJob: Job? = null

    fun createBillingCharge(): Job = viewModelScope.launch {
        billing.value = UiState(loading = true, data = billing.value.data)
        // Read after the loading update, which keeps the data, so an existing Pix picks
        // regeneration instead of a new charge.
        val hasExistingPix = billing.value.data.hasExistingBillingPix()
        billing.value = runCatching {
            if (hasExistingPix) repo.regenerateBillingCharge() else repo.createBillingCharge()
        }.fold(
            onSuccess = { charge ->
                billingPixVisible.value = true
                showSuccess("PIX gerado com sucesso.")
                UiState(data = mergeBillingCharge(billing.value.data, charge))
            },
            onFailure = {
                val message = friendlyMessage(it, "Nao foi possivel gerar a cobranca Pix.")
                showError(message)
                UiState(data = billing.value.data, error = message)
            },
        )
    }

    fun startBillingPolling() {
        // Prevents a second concurrent polling loop.
        if (billingPollingJob?.isActive == true) return
        // Polls every 5 seconds until the charge is paid or billing is disabled.
        billingPollingJob = viewModelScope.launch {
            while (true) {
                delay(5000)
                val currentBilling = billing.value.data
                val paidStatus = currentBilling?.invoice?.status ?: currentBilling?.status
                // Invoice status wins over the billing status when both exist; while billing data
                // is null, polling keeps going.
                if (paidStatus == "PAID" || paidStatus == "OK" || (currentBilling != null && !currentBilling.billingEnabled)) {
                    // Cancelling its own job only takes effect at the next suspension, so the
                    // break ends the loop right away.
                    stopBillingPolling()
                    break
                }
                // A failed poll keeps the previous data and error, so a transient failure neither
                // clears the screen nor raises a new message.
                billing.value = runCatching { repo.billingCurrent() }.fold(
                    onSuccess = { UiState(data = it) },
                    onFailure = { UiState(data = billing.value.data, error = billing.value.error) },
                )
            }
        }
    }

    fun stopBillingPolling() {
        billingPollingJob?.cancel()
        billingPollingJob = null
    }

    fun refreshStore() = launchInto(store) { repo.getStore() }

    fun refreshAgents() = launchInto(agents) { repo.agents() }

    fun refreshPrintAgentConfig() {
        printAgentConfig.value = UiState(loading = true, data = printAgentConfig.value.data)
        viewModelScope.launch {
            deviceId.value = runCatching { repo.deviceId() }.getOrDefault("")
            // A failed device registration is ignored, and the config still loads.
            runCatching { repo.registerPrintAgentDevice(Build.MODEL) }
            printAgentConfig.value = runCatching { repo.printAgentConfig() }.fold(
                onSuccess = { UiState(data = it) },
                onFailure = { UiState(data = printAgentConfig.value.data, error = friendlyMessage(it, "Nao foi possivel carregar a configuracao do agente.")) },
            )
            refreshLocalPrinterConfig()
        }
    }

}
