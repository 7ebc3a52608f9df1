package com.rentatec.loja.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.data.model.BotConfig
import com.rentatec.loja.data.model.StoreHours
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MoreViewModel(private val repo: StoreRepository) : ViewModel() {
    val hours: MutableState<UiState<StoreHours>> = mutableStateOf(UiState())
    val bot: MutableState<UiState<BotConfig>> = mutableStateOf(UiState())

    private var botPollingJob: Job? = null
    private var activeQrBase64: String? = null
    private var activeQrVisibleUntilMs: Long = 0L

    fun saveHours(payload: StoreHours) = viewModelScope.launch {
        runCatching { repo.updateHours(payload) }
            .onSuccess {
                showSuccess("Configuracoes salvas com sucesso.")
                hours.value = UiState(data = it)
            }
            .onFailure {
                val msg = it.friendlyMessage("Confira os horarios informados.")
                showError(msg)
                // Keep the last saved hours so the screen doesn't lose them on error.
                hours.value = UiState(data = hours.value.data, error = msg)
            }
    }

    fun toggleBot(enabled: Boolean) = viewModelScope.launch {
        bot.value = UiState(data = repo.setBotEnabled(enabled))
    }
    fun getBotQr() = viewModelScope.launch {
        qrLoading.value = true
        bot.value = UiState(loading = true, data = bot.value.data)
        runCatching { repo.botQr() }
            .onSuccess {
                rememberActiveQr(it)
                bot.value = UiState(data = keepActiveQrVisible(it))
            }
            .onFailure { bot.value = UiState(data = bot.value.data, error = it.friendlyMessage("Nao foi possivel gerar o QR Code agora.")) }
        qrLoading.value = false
        // Connected stops polling. A visible QR or WAITING_QR starts it. Any other state leaves
        // polling as it is.
        if (bot.value.data?.status == "CONNECTED") {
            stopBotPolling()
        } else if (!bot.value.data?.qrBase64.isNullOrBlank()) {
            startBotPolling()
        } else if (bot.value.data?.status == "WAITING_QR") {
            startBotPolling()
        }
    }
    fun disconnectBot() = viewModelScope.launch {
        // Stop polling first so a late refresh cannot overwrite the disconnected state.
        stopBotPolling()
        clearActiveQr()
        bot.value = UiState(data = repo.disconnectBot())
    }

    fun stopBotPolling() {
        botPollingJob?.cancel()
        botPollingJob = null
    }

    // Consulta o status do bot a cada 3 s, no maximo 30 vezes, ate conectar.
    private fun startBotPolling() {
        // Cancel any earlier loop so only one polling job writes to bot at a time.
        stopBotPolling()
        botPollingJob = viewModelScope.launch {
            repeat(30) {
                delay(3_000)
                // A failed refresh is ignored and the loop keeps trying until its 30 attempts,
                // about 90 s, are used.
                runCatching { repo.refreshBot() }
                    .onSuccess {
                        if (it.status == "CONNECTED") {
                            clearActiveQr()
                            bot.value = UiState(data = it)
                            stopBotPolling()
                            return@launch
                        }
                        bot.value = UiState(data = keepActiveQrVisible(it))
                    }
            }
            stopBotPolling()
        }
    }

    /**
     * Guarda o ultimo QR valido para mante-lo visivel por 60 segundos.
     */
    private fun rememberActiveQr(config: BotConfig) {
        val qr = config.qrBase64?.takeIf { it.isNotBlank() } ?: return
        activeQrBase64 = qr
        activeQrVisibleUntilMs = System.currentTimeMillis() + 60_000L
    }

    private fun keepActiveQrVisible(config: BotConfig): BotConfig {
        val now = System.currentTimeMillis()

        if (config.status == "CONNECTED") {
            clearActiveQr()
            return config
        }

        val qrToKeep = activeQrBase64
        // With nothing remembered or the window expired, only the server's QR is shown, and a
        // blank one becomes null.
        if (qrToKeep.isNullOrBlank() || now >= activeQrVisibleUntilMs) {
            clearActiveQr()
            return config.copy(qrBase64 = if (config.qrBase64.isNullOrBlank()) null else config.qrBase64)
        }

        // A blank QR from the server falls back to the remembered one until its 60 s window ends.
        // For example, a QR stored at t shows on a poll at t+30 s even if that poll returns none.
        return config.copy(qrBase64 = config.qrBase64?.takeIf { it.isNotBlank() } ?: qrToKeep)
    }

    private fun clearActiveQr() {
        activeQrBase64 = null
        activeQrVisibleUntilMs = 0L
    }

}
