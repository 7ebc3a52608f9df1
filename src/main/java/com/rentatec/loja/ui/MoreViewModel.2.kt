package com.rentatec.loja.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.data.model.BillingCurrent
import com.rentatec.loja.data.model.DeliveryArea
import com.rentatec.loja.data.model.DeliveryAreaPayload
import kotlinx.coroutines.launch

class MoreViewModel : ViewModel() {
    val repo = StoreRepository()

    private val billing: MutableState<UiState<BillingCurrent>> = mutableStateOf(UiState())
    private val billingPixVisible: MutableState<Boolean> = mutableStateOf(false)

    fun createDeliveryArea(payload: DeliveryAreaPayload) = viewModelScope.launch {
        // The current list stays in data while loading, so it remains visible.
        deliveryAreas.value = UiState(loading = true, data = deliveryAreas.value.data)
        runCatching { repo.createDeliveryArea(payload) }
            .onSuccess {
                showSuccess("Taxa de entrega salva com sucesso.")
                // The list is reloaded from the repository, not patched locally.
                refreshDeliveryAreas()
            }
            .onFailure { error ->
                val message = error.friendlyMessage("Nao foi possivel criar a taxa de entrega.")
                showError(message)
                deliveryAreas.value = UiState(data = deliveryAreas.value.data, error = message)
            }
    }

    fun updateDeliveryArea(area: DeliveryArea) = viewModelScope.launch {
        deliveryAreas.value = UiState(loading = true, data = deliveryAreas.value.data)
        runCatching { repo.updateDeliveryArea(area) }
            .onSuccess {
                showSuccess("Taxa de entrega salva com sucesso.")
                refreshDeliveryAreas()
            }
            .onFailure { error ->
                val message = error.friendlyMessage("Nao foi possivel salvar a taxa de entrega.")
                showError(message)
                deliveryAreas.value = UiState(data = deliveryAreas.value.data, error = message)
            }
    }

    // Reposiciona uma area trocando sort_order com a area que ja ocupa a
    // posicao alvo, para evitar colidir duas areas no mesmo valor.
    fun saveDeliveryAreaWithOrderSwap(area: DeliveryArea, currentAreas: List<DeliveryArea>) = viewModelScope.launch {
        deliveryAreas.value = UiState(loading = true, data = deliveryAreas.value.data)
        runCatching {
            // The prior order comes from the caller's list, not from deliveryAreas state.
            val previous = currentAreas.find { it.id == area.id }
            val occupant = currentAreas.find { existing ->
                existing.id != area.id && existing.sortOrder == area.sortOrder
            }

            // Swap only when the area already exists, another area holds the target sort_order,
            // and the order really changed. Example: A moves from 2 to 5 where B sits, so B gets
            // 2, then A gets 5.
            if (previous != null && occupant != null && previous.sortOrder != area.sortOrder) {
                // The occupant is written before the area itself, so the two never share one
                // sort_order.
                repo.updateDeliveryArea(occupant.copy(sortOrder = previous.sortOrder))
            }

            repo.updateDeliveryArea(area)
        }.onSuccess {
            showSuccess("Taxa de entrega salva com sucesso.")
            refreshDeliveryAreas()
        }.onFailure { error ->
            val message = error.friendlyMessage("Nao foi possivel salvar a taxa de entrega.")
            showError(message)
            deliveryAreas.value = UiState(data = deliveryAreas.value.data, error = message)
        }
    }

    fun deleteDeliveryArea(area: DeliveryArea) = viewModelScope.launch {
        deliveryAreas.value = UiState(loading = true, data = deliveryAreas.value.data)
        // Delete shows no success or error message; a failure is only recorded in the state.
        runCatching { repo.deleteDeliveryArea(area.id) }.onSuccess {
            refreshDeliveryAreas()
        }.onFailure { error ->
            deliveryAreas.value = UiState(
                data = deliveryAreas.value.data,
                error = error.friendlyMessage("Nao foi possivel remover a taxa de entrega.")
            )
        }
    }

    fun openBillingScreen() {
        // Pix is hidden before the reload, so each opening starts without it.
        billingPixVisible.value = false
        refreshBilling()
    }

    fun refreshBilling() {
        launchInto(billing) { repo.billingCurrent() }
    }

}
