package com.rentatec.loja.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.data.model.PaymentSettings
import com.rentatec.loja.push.PersistentNewOrderSound
import kotlinx.coroutines.launch

class MoreViewModel(
    private val repo: StoreRepository,
) : ViewModel() {

    /**
     * Returns the launched Job. The save runs in viewModelScope and is cancelled when the
     * ViewModel is cleared.
     */
    fun savePayment(settings: PaymentSettings) = viewModelScope.launch {
        val state = payment
        runCatching { repo.updatePayment(settings) }
            .onSuccess { saved ->
                showSuccess("Configuracoes salvas com sucesso.")
                // A fresh UiState holding the saved result also clears any earlier error.
                state.value = UiState(data = saved)
            }
            .onFailure { ex ->
                val message = ex.friendlyMessage("Nao foi possivel salvar as configuracoes.")
                showError(message)
                // On failure the previously shown payment data is kept and only the error is
                // attached, so the form does not go blank.
                state.value = UiState(data = payment.value.data, error = message)
            }
    }

    fun saveStoreName(name: String) = viewModelScope.launch {
        val state = store
        runCatching { repo.updateStoreName(name) }
            .onSuccess { me ->
                showSuccess("Configuracoes salvas com sucesso.")
                state.value = UiState(data = me)
            }
            .onFailure { ex ->
                val message = ex.friendlyMessage("Nao foi possivel salvar o nome da loja.")
                showError(message)
                state.value = UiState(data = store.value.data, error = message)
            }
    }


    fun saveOrderFlowSettings(
        enableTracking: Boolean,
        autoAccept: Boolean,
        rejectMessage: String,
        preparingMessage: String,
        readyForPickupMessage: String,
        outForDeliveryMessage: String,
        deliveredMessage: String,
    ) = viewModelScope.launch {
        val state = store
        runCatching {
            repo.updateOrderFlowSettings(
                enableTracking,
                autoAccept,
                rejectMessage,
                preparingMessage,
                readyForPickupMessage,
                outForDeliveryMessage,
                deliveredMessage,
            )
        }
            .onSuccess { me ->
                showSuccess("Configuracoes salvas com sucesso.")
                state.value = UiState(data = me)
            }
            .onFailure { ex ->
                val message = ex.friendlyMessage("Nao foi possivel salvar as configuracoes de pedidos.")
                showError(message)
                // Order settings share the store state, so a failure here keeps the current store
                // data shown next to the error.
                state.value = UiState(data = store.value.data, error = message)
            }
    }

    fun saveOrderBehaviorSettings(
        enableTracking: Boolean,
        autoAccept: Boolean,
    ) = viewModelScope.launch {
        val state = store
        runCatching { repo.updateOrderBehaviorSettings(enableTracking, autoAccept) }
            .onSuccess { me ->
                showSuccess("Configuracoes salvas com sucesso.")
                state.value = UiState(data = me)
            }
            .onFailure { ex ->
                val message = ex.friendlyMessage("Nao foi possivel salvar as configuracoes de pedidos.")
                showError(message)
                state.value = UiState(data = store.value.data, error = message)
            }
    }

    fun savePersistentNewOrderSound(enabled: Boolean) = viewModelScope.launch {
        runCatching { repo.savePersistentNewOrderSoundEnabled(enabled) }
            .onSuccess {
                if (!enabled) {
                    // Only disabling stops a sound that is already playing. Enabling starts
                    // nothing here, and the stop runs only after the setting was persisted.
                    PersistentNewOrderSound.stop("setting_disabled")
                }
                // The flag changes only after the repository call succeeds, so on failure it keeps
                // the last saved value.
                persistentNewOrderSoundEnabled.value = enabled
                showSuccess("Configuracoes salvas com sucesso.")
            }
            .onFailure { ex ->
                showError(ex.friendlyMessage("Nao foi possivel salvar a configuracao."))
            }
    }
}
