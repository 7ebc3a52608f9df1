package com.rentatec.loja.ui

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.data.model.StoreAgent
import com.rentatec.loja.printagent.service.PollingForegroundService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MoreViewModel(private val repo: StoreRepository) : ViewModel() {
    private lateinit var localPrinterConfig: MutableState<UiState<LocalPrinterConfig>>

    private lateinit var deviceId: MutableState<String>

    private lateinit var revealedToken: MutableState<String?>

    fun toggleAgent(agent: StoreAgent): Job {
        return viewModelScope.launch { 
            // On failure the current agent list is kept next to the error.
            runCatching { repo.updateAgent(agent.copy(isActive = !agent.isActive)) }
                .onSuccess { refreshAgents() }
                .onFailure { agents.value = UiState(error = it.friendlyMessage("Nao foi possivel atualizar o agente."), data = agents.value.data) }
        }
    }

    fun deleteAgent(agent: StoreAgent): Job {
        return viewModelScope.launch { 
            runCatching { repo.deleteAgent(agent.id) }
                .onSuccess { refreshAgents() }
                .onFailure { agents.value = UiState(error = it.friendlyMessage("Desative o agente antes de excluir."), data = agents.value.data) }
        }
    }

    fun savePrintAgentMode(mode: String, context: Context, printerConfigForAndroid: LocalPrinterConfig? = null): Job {
        return viewModelScope.launch { 
            // Keeps the last known config visible while saving.
            printAgentConfig.value = UiState(isLoading = true, data = printAgentConfig.value.data)
            val deviceId = repo.deviceId()
            if (mode == "ANDROID_DEVICE") { 
                val config = printerConfigForAndroid ?: repo.localPrinterConfig()
                // A missing or invalid config stops here, before anything is saved or any service
                // is stopped. The previous data is kept and loading is cleared.
                if (config == null || !config.isValid) { 
                    val message = "Configure impressora, papel, tipo de agente e token valido antes de ativar o agente Android."
                    showError(message)
                    printAgentConfig.value = UiState(error = message, data = printAgentConfig.value.data)
                    // Falls back to a default config so the form still has data to show alongside
                    // the error.
                    localPrinterConfig.value = UiState(error = "Configuracao local obrigatoria para ativar o agente Android.", data = config ?: LocalPrinterConfig())
                    return@launch
                }
                repo.saveLocalPrinterConfig(config)
                localPrinterConfig.value = UiState(data = config)
                // Registration failures are ignored; the mode is saved regardless.
                runCatching { repo.registerPrintAgentDevice(Build.MODEL) }
            } else { 
                // Any mode other than ANDROID_DEVICE stops the polling service. The application
                // context is used so the stop does not depend on the caller's screen.
                PollingForegroundService.stop(context.applicationContext)
            }
            runCatching { 
                // The device id is sent only for ANDROID_DEVICE; other modes clear it with null.
                val data = repo.updatePrintAgentConfig(mode, if (mode == "ANDROID_DEVICE") deviceId else null)
                if (mode == "ANDROID_DEVICE") { 
                    // Starting the agent runs only after the server accepts the mode. If this
                    // throws, the save is reported as failed even though the mode was already
                    // stored.
                    repo.ensureEmbeddedPrintAgentRunning(context, "save_mode")
                }
                data
            }.onSuccess { data -> 
                showSuccess("Configuracoes salvas com sucesso.")
                printAgentConfig.value = UiState(data = data)
            }.onFailure { error -> 
                val message = error.friendlyMessage("Nao foi possivel salvar o modo de impressao.")
                showError(message)
                printAgentConfig.value = UiState(error = message, data = printAgentConfig.value.data) }
        }
    }

    fun clearRevealedToken() { 
        revealedToken.value = null
    }
}
