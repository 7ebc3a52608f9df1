package com.rentatec.loja.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.data.model.BillingCurrent
import com.rentatec.loja.data.model.BotConfig
import com.rentatec.loja.data.model.DeliveryArea
import com.rentatec.loja.data.model.NewsItem
import com.rentatec.loja.data.model.PaymentSettings
import com.rentatec.loja.data.model.PrintAgentConfig
import com.rentatec.loja.data.model.SalonTable
import com.rentatec.loja.data.model.StoreAgent
import com.rentatec.loja.data.model.StoreHours
import com.rentatec.loja.data.model.StoreMe
import com.rentatec.loja.printagent.model.BluetoothPrinter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MoreViewModel(private val repo: StoreRepository) : ViewModel() {
    val hours: MutableState<UiState<StoreHours>> = mutableStateOf(UiState())
    val payment: MutableState<UiState<PaymentSettings>> = mutableStateOf(UiState())
    val bot: MutableState<UiState<BotConfig>> = mutableStateOf(UiState())
    val qrLoading: MutableState<Boolean> = mutableStateOf(false)
    val tables: MutableState<UiState<List<SalonTable>>> = mutableStateOf(UiState())
    val deliveryAreas: MutableState<UiState<List<DeliveryArea>>> = mutableStateOf(UiState())
    val billing: MutableState<UiState<BillingCurrent>> = mutableStateOf(UiState())
    val news: MutableState<UiState<List<NewsItem>>> = mutableStateOf(UiState())
    val store: MutableState<UiState<StoreMe>> = mutableStateOf(UiState())
    val agents: MutableState<UiState<List<StoreAgent>>> = mutableStateOf(UiState())
    val printAgentConfig: MutableState<UiState<PrintAgentConfig>> = mutableStateOf(UiState())
    val localPrinterConfig: MutableState<UiState<LocalPrinterConfig>> = mutableStateOf(UiState())
    val bluetoothPrinters: MutableState<UiState<List<BluetoothPrinter>>> = mutableStateOf(UiState())
    val printerTest: MutableState<UiState<String>> = mutableStateOf(UiState())
    val agentTokenTest: MutableState<UiState<String>> = mutableStateOf(UiState())
    val feedback: MutableState<UiFeedback?> = mutableStateOf(null)
    private var feedbackId: Long = 0L

    private var activeQrBase64: String? = null
    private var activeQrVisibleUntilMs: Long = 0L
    private var billingPollingJob: Job? = null
    private var botPollingJob: Job? = null
    val billingPixVisible: MutableState<Boolean> = mutableStateOf(false)
    val deviceId: MutableState<String> = mutableStateOf("")
    val revealedToken: MutableState<String?> = mutableStateOf(null)
    val persistentNewOrderSoundEnabled: MutableState<Boolean> = mutableStateOf(false)

    init {
        // Keeps the new-order sound toggle in sync with the stored preference.
        viewModelScope.launch {
            // This collection runs for the whole life of the ViewModel. Each new value simply
            // overwrites the toggle state.
            repo.persistentNewOrderSoundEnabled.collectLatest { enabled ->
                persistentNewOrderSoundEnabled.value = enabled
            }
        }
    }

    /**
     * Triggers each section's refresh in turn. Local printer, Bluetooth printer and test states
     * are not part of this call.
     */
    fun refreshAll() {
        refreshHours()
        refreshPayment()
        refreshBot()
        refreshTables()
        refreshDeliveryAreas()
        refreshBilling()
        refreshNews()
        refreshStore()
        refreshAgents()
        refreshPrintAgentConfig()
    }

    fun refreshHours() = launchInto(hours) { repo.hours() }
    fun refreshPayment() = launchInto(payment) { repo.payment() }
    fun refreshBot() = launchInto(bot) { repo.bot() }
    fun refreshTables() = launchInto(tables) { repo.salonTables() }
    fun refreshDeliveryAreas() = launchInto(deliveryAreas) { repo.deliveryAreas() }

    /**
     * Returns the launched Job. The save runs in viewModelScope, so it is cancelled when this
     * ViewModel is cleared.
     */
    fun saveFreeDeliveryWithoutNeighborhood(enabled: Boolean) = viewModelScope.launch {
        // Keeps the last loaded store data while saving, so the screen does not go blank during
        // the request.
        store.value = UiState(loading = true, data = store.value.data)
        runCatching { repo.updateFreeDeliveryWithoutNeighborhood(enabled) }
            .onSuccess {
                showSuccess("Configuração salva com sucesso")
                // The store value returned by the save replaces the old one, which also clears
                // loading and any earlier error.
                store.value = UiState(data = it)
            }
            .onFailure {
                val message = it.friendlyMessage("Não foi possível salvar a configuração.")
                showError(message)
                // On failure the previous store data stays visible next to the error, and loading
                // is cleared.
                store.value = UiState(data = store.value.data, error = message)
            }
    }
}
