package com.rentatec.loja.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.data.model.NewsItem
import com.rentatec.loja.data.model.StoreHours
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Actions for the local printer, Bluetooth printers, news and store hours.
 */
class MoreViewModel : ViewModel() {
    private lateinit var repo: StoreRepository
    private lateinit var hours: MutableState<UiState<StoreHours>>
    private lateinit var news: MutableState<UiState<List<NewsItem>>>
    private lateinit var localPrinterConfig: MutableState<UiState<LocalPrinterConfig>>

    fun refreshLocalPrinterConfig(): Job = viewModelScope.launch {
        localPrinterConfig.value = UiState(loading = true, data = localPrinterConfig.value.data)
        localPrinterConfig.value = runCatching {
            // A missing stored config becomes a default LocalPrinterConfig rather than null data.
            repo.localPrinterConfig() ?: LocalPrinterConfig()
        }.fold(
            onSuccess = { UiState(false, it) },
            onFailure = { UiState(false, localPrinterConfig.value.data, it.friendlyMessage("Nao foi possivel carregar a impressora local.")) },
        )
    }

    fun saveLocalPrinterConfig(config: LocalPrinterConfig): Job = viewModelScope.launch {
        localPrinterConfig.value = UiState(loading = true, data = localPrinterConfig.value.data)
        localPrinterConfig.value = runCatching {
            repo.saveLocalPrinterConfig(config)
        }.fold(
            onSuccess = { saved -> UiState(false, saved) },
            onFailure = { UiState(false, localPrinterConfig.value.data, it.friendlyMessage("Nao foi possivel salvar a impressora local.")) },
        )
    }

    fun loadBluetoothPrinters(context: Context): Job = viewModelScope.launch {
        bluetoothPrinters.value = UiState(loading = true, data = bluetoothPrinters.value.data)
        // The lookup runs on the IO dispatcher and hands back its Result
        bluetoothPrinters.value = withContext(Dispatchers.IO) {
            // The Result is built inside the IO block, so failures come back as a value.
            runCatching { listBluetoothPrinters(context) }
        }.fold(
            onSuccess = { UiState(false, it) },
            onFailure = { UiState(false, bluetoothPrinters.value.data, it.friendlyMessage("Nao foi possivel listar impressoras Bluetooth.")) },
        )
    }

    /**
     * No loading state is shown while the test runs.
     */
    fun testPrinter(context: Context, config: LocalPrinterConfig): Job = viewModelScope.launch {
        runCatching {
            repo.testLocalPrinter(config)
        }.onFailure {
            // The failure text is stored in the config's lastError, not in the state's error slot,
            // which stays null.
            localPrinterConfig.value = UiState(false, config.copy(lastError = it.friendlyMessage("Teste de impressao falhou.")), null)
        }.onSuccess { result ->
            localPrinterConfig.value = UiState(false, result.config ?: config, null)
        }
    }

    fun testAgentToken(config: LocalPrinterConfig): Job = viewModelScope.launch {
        localPrinterConfig.value = UiState(loading = true, data = localPrinterConfig.value.data)
        localPrinterConfig.value = runCatching {
            repo.testLocalPrinter(config)
        }.fold(
            onSuccess = { result -> UiState(false, result.config ?: config, result.message) },
            onFailure = { UiState(false, config, it.friendlyMessage("Nao foi possivel testar a autenticacao do agente.")) },
        )
    }

    fun refreshNews() {
        // Set before launching, so loading is visible as soon as refreshNews returns.
        news.value = UiState(loading = true, data = news.value.data)
        viewModelScope.launch {
            // On failure the list is cleared to null, unlike the other loaders, which keep the
            // previous data.
            news.value = runCatching {
                val response = repo.news()
                // Marked seen only after news() returns. If marking fails, the whole load fails
                // and the fetched items are dropped.
                repo.markNewsSeen()
                response.items
            }.fold(
                onSuccess = { UiState(false, it) },
                onFailure = { UiState(false, null, it.friendlyMessage("Nao foi possivel carregar as novidades.")) },
            )
        }
    }

    fun closeToday(): Job = viewModelScope.launch {
        // Optimistic update before the server call, so the switch flips at once. With no hours
        // loaded yet, a default in America/Sao_Paulo is used as the base.
        hours.value = UiState(
            loading = false,
            data = (hours.value.data ?: StoreHours(timezone = "America/Sao_Paulo"))
                .copy(openNow = false, manualClosedToday = true)
        )
        runCatching { repo.closeToday() }
            .onFailure { hours.value = UiState(false, hours.value.data, it.friendlyMessage("Nao foi possivel fechar por hoje.")) }
        // Runs whether closeToday succeeded or failed, so the optimistic state is then replaced by
        // the stored hours.
        refreshHours()
    }

    fun reopenToday(): Job = viewModelScope.launch {
        hours.value = UiState(
            loading = false,
            data = (hours.value.data ?: StoreHours(timezone = "America/Sao_Paulo"))
                .copy(openNow = true, manualClosedToday = false)
        )
        runCatching { repo.reopenToday() }
            .onFailure { hours.value = UiState(false, hours.value.data, it.friendlyMessage("Nao foi possivel reabrir agora.")) }
        // Runs even after a failed reopen, replacing the optimistic openNow = true with the stored
        // hours.
        refreshHours()
    }
}
