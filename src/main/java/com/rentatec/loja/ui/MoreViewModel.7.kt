package com.rentatec.loja.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.data.model.StoreAgent
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MoreViewModel(private val repo: StoreRepository) : ViewModel() {

    fun saveSystemMessages(
        rejectMessage: String,
        preparingMessage: String,
        readyForPickupMessage: String,
        outForDeliveryMessage: String,
        deliveredMessage: String,
        menuTemplate: String,
        pixTemplate: String,
        closedMessage: String,
    ): Job = viewModelScope.launch {
        // Loading keeps the current data, so the screen still shows the old values while saving.
        store.value = UiState(isLoading = true, data = store.value.data)
        bot.value = UiState(isLoading = true, data = bot.value.data)
        // Each update is caught on its own, so the bot messages are still saved when the store
        // update throws; the two calls run one after the other.
        val storeResult = runCatching {
            repo.updateSystemOrderMessages(rejectMessage, preparingMessage, readyForPickupMessage, outForDeliveryMessage, deliveredMessage)
        }
        val botResult = runCatching {
            repo.updateBotMessages(menuTemplate, pixTemplate, closedMessage)
        }
        storeResult.onSuccess { store.value = UiState(data = it) }
        botResult.onSuccess { bot.value = UiState(data = it) }
        // When both fail, only the store error is reported, as one shared message.
        val error = storeResult.exceptionOrNull() ?: botResult.exceptionOrNull()
        if (error == null) {
            showSuccess("Mensagens salvas com sucesso")
        } else {
            val message = error.friendlyMessage("Nao foi possivel salvar as mensagens.")
            showError(message)
            // Only a failed state gets the error; a part that succeeded keeps its fresh data from
            // above.
            if (storeResult.isFailure) {
                store.value = UiState(data = store.value.data, error = message)
            }
            if (botResult.isFailure) {
                bot.value = UiState(data = bot.value.data, error = message)
            }
        }
    }

    fun uploadLogo(context: Context, uri: Uri): Job = viewModelScope.launch { store.value = UiState(data = repo.uploadLogo(context, uri)) }

    fun uploadBanner(context: Context, uri: Uri): Job = viewModelScope.launch { store.value = UiState(data = repo.uploadBanner(context, uri)) }

    fun createAgent(name: String): Job = viewModelScope.launch {
        agents.value = UiState(isLoading = true, data = agents.value.data)
        runCatching { repo.createAgent(name) }
            .onSuccess {
                // The token is exposed here for display before the agent list is reloaded.
                revealedToken.value = it.token
                refreshAgents()
            }
            .onFailure { agents.value = UiState(data = agents.value.data, error = it.friendlyMessage("Nao foi possivel criar o agente.")) }
    }

    fun rotateAgentToken(agent: StoreAgent): Job = viewModelScope.launch {
        runCatching { repo.rotateAgentToken(agent.id) }
            .onSuccess {
                revealedToken.value = it.token
                refreshAgents()
            }
            .onFailure { agents.value = UiState(data = agents.value.data, error = it.friendlyMessage("Nao foi possivel gerar novo token.")) }
    }

}
