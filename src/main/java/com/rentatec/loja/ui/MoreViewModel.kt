/*
 * Backs the store's settings screens by keeping one Compose MutableState of UiState for each
 * section (hours, payment, bot, tables, delivery areas, billing, news, store, agents, print agent,
 * local printer, Bluetooth printers) and filling it from StoreRepository calls launched in
 * viewModelScope. Loads go through launchInto, which shows loading while keeping the previous
 * data. Most saves either replace the section's data with what the repository returns or keep the
 * old data with an error, and they raise a one-shot UiFeedback whose id keeps increasing. Two
 * polling jobs, billing and bot, are held in fields so that only one of each runs; the screen
 * starts and stops them, and onCleared cancels both. Bot QR codes are remembered for a while so
 * that polls returning no QR don't blank the screen, and new billing charges are merged into the
 * current billing so that the Pix data ends up on the invoice.
 */
package com.rentatec.loja.ui

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.data.model.BillingCurrent
import com.rentatec.loja.data.model.BillingInvoiceCurrent
import com.rentatec.loja.data.model.BotConfig
import com.rentatec.loja.data.model.DeliveryArea
import com.rentatec.loja.data.model.DeliveryAreaPayload
import com.rentatec.loja.data.model.NewsItem
import com.rentatec.loja.data.model.PaymentSettings
import com.rentatec.loja.data.model.PrintAgentConfig
import com.rentatec.loja.data.model.SalonTable
import com.rentatec.loja.data.model.StoreAgent
import com.rentatec.loja.data.model.StoreHours
import com.rentatec.loja.data.model.StoreMe
import com.rentatec.loja.printagent.model.BluetoothPrinter
import com.rentatec.loja.printagent.model.DEFAULT_PRINTER_FEED_LINES
import com.rentatec.loja.printagent.print.EscPosFormatter
import com.rentatec.loja.printagent.service.PollingForegroundService
import com.rentatec.loja.push.PersistentNewOrderSound
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * repo is internal, like showSuccess and showError, and the view model passes itself to
 * LocalPrinterSaver and AgentTokenTester, which receive it together with the config.
 */
class MoreViewModel(internal val repo: StoreRepository) : ViewModel() {
    /**
     * Every section starts as a default UiState() and is replaced as a whole on each change, never
     * mutated in place, so Compose sees each transition.
     */
    val hours: MutableState<UiState<StoreHours>> = mutableStateOf(UiState())
    val payment: MutableState<UiState<PaymentSettings>> = mutableStateOf(UiState())
    val bot: MutableState<UiState<BotConfig>> = mutableStateOf(UiState())
    /**
     * Tracks only the getBotQr request; it is separate from bot.loading, which polling and other
     * bot calls overwrite.
     */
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
    /**
     * These hold the outcome of a printer or token test, as a success message in data or a message
     * in error.
     */
    val printerTest: MutableState<UiState<String>> = mutableStateOf(UiState())
    val agentTokenTest: MutableState<UiState<String>> = mutableStateOf(UiState())
    /**
     * Null until the first message; each message gets a fresh id, so two identical texts in a row
     * are still different values.
     */
    val feedback: MutableState<UiFeedback?> = mutableStateOf(null)
    /**
     * Incremented before each message, so the first feedback carries id 1.
     */
    private var feedbackId: Long = 0L

    /**
     * The last non-blank QR from getBotQr and the wall-clock time until which it may be shown;
     * null and 0 mean nothing is remembered.
     */
    private var activeQrBase64: String? = null
    private var activeQrVisibleUntilMs: Long = 0L
    /**
     * At most one job of each kind is kept: startBotPolling cancels the old bot job first, and
     * startBillingPolling returns while its job is active.
     */
    private var billingPollingJob: Job? = null
    private var botPollingJob: Job? = null
    /**
     * Set to false by openBillingScreen and to true only after a charge is created or regenerated
     * successfully.
     */
    val billingPixVisible: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Filled by refreshPrintAgentConfig; it stays an empty string if the repository lookup fails.
     */
    val deviceId: MutableState<String> = mutableStateOf("")
    /**
     * Holds a token returned by createAgent or rotateAgentToken until clearRevealedToken sets it
     * back to null.
     */
    val revealedToken: MutableState<String?> = mutableStateOf(null)
    /**
     * Mirrored from the repository flow in init and also set directly after a successful save.
     */
    val persistentNewOrderSoundEnabled: MutableState<Boolean> = mutableStateOf(false)

    init {
        // Keeps the new-order sound toggle in sync with the stored preference.
        viewModelScope.launch {
            // collectLatest runs for the lifetime of viewModelScope, and every emitted value
            // overwrites the toggle.
            repo.persistentNewOrderSoundEnabled.collectLatest { enabled ->
                persistentNewOrderSoundEnabled.value = enabled
            }
        }
    }

    /**
     * Each call launches its own coroutine, so the ten loads run concurrently and finish in any
     * order; refreshPrintAgentConfig also goes on to reload the local printer config.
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

    /**
     * These loads all go through launchInto, so a failure becomes an error on that section and
     * never reaches the caller.
     */
    fun refreshHours() = launchInto(hours) { repo.hours() }
    fun refreshPayment() = launchInto(payment) { repo.payment() }
    fun refreshBot() = launchInto(bot) { repo.bot() }
    fun refreshTables() = launchInto(tables) { repo.salonTables() }
    fun refreshDeliveryAreas() = launchInto(deliveryAreas) { repo.deliveryAreas() }

    /**
     * The store section shows loading with its old data; on success the returned StoreMe replaces
     * it, and on failure the old data stays next to the error and a feedback message.
     */
    fun saveFreeDeliveryWithoutNeighborhood(enabled: Boolean) = viewModelScope.launch {
        store.value = UiState(loading = true, data = store.value.data)
        runCatching { repo.updateFreeDeliveryWithoutNeighborhood(enabled) }
            .onSuccess {
                showSuccess("Configuração salva com sucesso")
                store.value = UiState(data = it)
            }
            .onFailure {
                val message = it.friendlyMessage("Não foi possível salvar a configuração.")
                showError(message)
                store.value = UiState(data = store.value.data, error = message)
            }
    }

    /**
     * The created area returned by the repository is not used; on success the list is reloaded,
     * and that reload sets loading again until it completes.
     */
    fun createDeliveryArea(payload: DeliveryAreaPayload) = viewModelScope.launch {
        deliveryAreas.value = UiState(loading = true, data = deliveryAreas.value.data)
        runCatching { repo.createDeliveryArea(payload) }
            .onSuccess {
                showSuccess("Taxa de entrega salva com sucesso.")
                refreshDeliveryAreas()
            }
            .onFailure { error ->
                val message = error.friendlyMessage("Nao foi possivel criar a taxa de entrega.")
                showError(message)
                deliveryAreas.value = UiState(data = deliveryAreas.value.data, error = message)
            }
    }

    /**
     * Same flow as createDeliveryArea: the list stays in loading until refreshDeliveryAreas
     * replaces it.
     */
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
        // Both repository updates happen inside the single runCatching below. If the occupant
        // update fails, the edited area is not saved. If the second update fails, the occupant
        // keeps its new order.
        deliveryAreas.value = UiState(loading = true, data = deliveryAreas.value.data)
        runCatching {
            val previous = currentAreas.find { it.id == area.id }
            // Only the first other area at the target order is found; the edited area itself is
            // excluded by id.
            val occupant = currentAreas.find { existing ->
                existing.id != area.id && existing.sortOrder == area.sortOrder
            }

            // Example: A at 1 and B at 2, with A edited to 2, gives previous=A(1) and
            // occupant=B(2), so B is saved at 1 before A is saved at 2. A new area, a free target
            // slot or an unchanged order skips the swap.
            if (previous != null && occupant != null && previous.sortOrder != area.sortOrder) {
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

    /**
     * Unlike create and update, delete raises no feedback message; success only reloads, and
     * failure only puts the error on the section.
     */
    fun deleteDeliveryArea(area: DeliveryArea) = viewModelScope.launch {
        deliveryAreas.value = UiState(loading = true, data = deliveryAreas.value.data)
        runCatching { repo.deleteDeliveryArea(area.id) }.onSuccess {
            refreshDeliveryAreas()
        }.onFailure { error ->
            deliveryAreas.value = UiState(
                data = deliveryAreas.value.data,
                error = error.friendlyMessage("Nao foi possivel remover a taxa de entrega.")
            )
        }
    }

    /**
     * Hides the Pix QR before the fresh load, so a charge shown earlier isn't displayed again
     * until a new one is generated.
     */
    fun openBillingScreen() {
        billingPixVisible.value = false
        refreshBilling()
    }

    fun refreshBilling() {
        launchInto(billing) { repo.billingCurrent() }
    }

    /**
     * The loading state keeps the data, so the existing-Pix check below still sees the current
     * billing.
     */
    fun createBillingCharge(): Job = viewModelScope.launch {
        billing.value = UiState(loading = true, data = billing.value.data)
        // Any non-blank Pix field already present means the charge is regenerated instead of
        // created again.
        val hasExistingPix = billing.value.data.hasExistingBillingPix()
        // Success merges the new charge into the current billing and reveals the Pix; failure
        // keeps the old billing together with the error.
        billing.value = runCatching {
            if (hasExistingPix) repo.regenerateBillingCharge() else repo.createBillingCharge()
        }.fold(
            onSuccess = { charge ->
                billingPixVisible.value = true
                showSuccess("PIX gerado com sucesso.")
                UiState(data = mergeBillingCharge(billing.value.data, charge))
            },
            onFailure = {
                val message = it.friendlyMessage("Nao foi possivel gerar a cobranca Pix.")
                showError(message)
                UiState(data = billing.value.data, error = message)
            },
        )
    }

    fun startBillingPolling() {
        // A second call while polling is running does nothing.
        if (billingPollingJob?.isActive == true) return
        // Polls every 5 seconds until the charge is paid or billing is disabled.
        billingPollingJob = viewModelScope.launch {
            while (true) {
                // The first check happens only after waiting, so a call made right after a load
                // doesn't query again at once.
                delay(5000)
                val currentBilling = billing.value.data
                // The invoice status wins over the top-level one; with no data loaded, both are
                // null and polling continues.
                val paidStatus = currentBilling?.invoice?.status ?: currentBilling?.status
                // Example: an invoice status of "PAID", or no invoice with a top-level "OK", or
                // billingEnabled false, each ends polling; "PENDING" keeps it going.
                if (paidStatus == "PAID" || paidStatus == "OK" || (currentBilling != null && !currentBilling.billingEnabled)) {
                    // This cancels the running job itself and clears the field; the break then
                    // leaves the loop without suspending again.
                    stopBillingPolling()
                    break
                }
                // A failed poll keeps the previous data and error, so temporary failures never
                // show on screen and polling continues.
                billing.value = runCatching { repo.billingCurrent() }.fold(
                    onSuccess = { UiState(data = it) },
                    onFailure = { UiState(data = billing.value.data, error = billing.value.error) },
                )
            }
        }
    }

    fun stopBillingPolling() {
        // The field is nulled so the isActive guard in startBillingPolling lets a new job start.
        billingPollingJob?.cancel()
        billingPollingJob = null
    }

    fun refreshStore() = launchInto(store) { repo.getStore() }

    fun refreshAgents() = launchInto(agents) { repo.agents() }

    fun refreshPrintAgentConfig() {
        // Loading is set before launching, so the screen shows it at once.
        printAgentConfig.value = UiState(loading = true, data = printAgentConfig.value.data)
        viewModelScope.launch {
            // The device id is read first because the screen shows it next to the config; a
            // failure leaves it blank.
            deviceId.value = runCatching { repo.deviceId() }.getOrDefault("")
            // Registration uses the device model name and its failure is ignored, so the config
            // still loads.
            runCatching { repo.registerPrintAgentDevice(Build.MODEL) }
            printAgentConfig.value = runCatching { repo.printAgentConfig() }.fold(
                onSuccess = { UiState(data = it) },
                onFailure = { UiState(data = printAgentConfig.value.data, error = it.friendlyMessage("Nao foi possivel carregar a configuracao do agente.")) },
            )
            // This launches a separate job and does not wait for it, so the local printer config
            // can finish after this coroutine ends.
            refreshLocalPrinterConfig()
        }
    }

    fun refreshLocalPrinterConfig(): Job = viewModelScope.launch {
        localPrinterConfig.value = UiState(loading = true, data = localPrinterConfig.value.data)
        // A missing stored config becomes a default LocalPrinterConfig, so after a successful load
        // the form always has data.
        localPrinterConfig.value = runCatching {
            repo.localPrinterConfig() ?: LocalPrinterConfig()
        }.fold(
            onSuccess = { UiState(false, it) },
            onFailure = { UiState(false, localPrinterConfig.value.data, it.friendlyMessage("Nao foi possivel carregar a impressora local.")) },
        )
    }

    /**
     * All the saving logic is in LocalPrinterSaver, which gets the config and this view model.
     */
    fun saveLocalPrinterConfig(config: LocalPrinterConfig): Job = viewModelScope.launch { LocalPrinterSaver(config, this@MoreViewModel)() }

    fun loadBluetoothPrinters(context: Context): Job = viewModelScope.launch {
        bluetoothPrinters.value = UiState(loading = true, data = bluetoothPrinters.value.data)
        // The lookup runs on the IO dispatcher and hands back its Result
        bluetoothPrinters.value = withContext(Dispatchers.IO) {
            // getOrThrow inside runCatching turns the loader's Result into the list or the same
            // failure, so the fold below handles both.
            runCatching { listBluetoothPrinters(context).getOrThrow() }
        }.fold(
            onSuccess = { UiState(false, it) },
            onFailure = { UiState(false, bluetoothPrinters.value.data, it.friendlyMessage("Nao foi possivel listar impressoras Bluetooth.")) },
        )
    }

    /**
     * Invokes the loader object for the given context and returns its Result unchanged.
     */
    private suspend fun listBluetoothPrinters(context: Context): Result<List<BluetoothPrinter>> = BondedPrintersLoader(context)()

    private suspend fun testPrinterResult(config: LocalPrinterConfig, context: Context, payload: ByteArray): Result<Unit> =
        PrinterTester(config, context, payload)()

    fun testPrinter(context: Context, config: LocalPrinterConfig): Job = viewModelScope.launch {
        // Without a valid target the test stops with an error, without a loading state and without
        // sending anything.
        if (!config.hasValidPrinterTarget()) {
            printerTest.value = UiState(error = "Configure uma impressora valida antes de testar.")
            return@launch
        }
        printerTest.value = UiState(loading = true)
        // The sample is labelled "Bluetooth" for mode BLUETOOTH and "TCP/IP" for any other mode,
        // with the config's agent type and paper size.
        val sample = EscPosFormatter().buildTestBytes(
            config.toAgentType(),
            if (config.mode == "BLUETOOTH") "Bluetooth" else "TCP/IP",
            config.toPaperSize(),
            true,
            true,
            DEFAULT_PRINTER_FEED_LINES
        )
        // The bytes are sent on the IO dispatcher, and the outcome comes back as a Result instead
        // of an exception.
        val result = withContext(Dispatchers.IO) { testPrinterResult(config, context, sample) }
        // The return inside the inline onFailure leaves the launched test, so a failed test never
        // marks or saves the config as tested.
        result.onFailure {
            printerTest.value = UiState(error = it.friendlyMessage("Falha no teste de impressao."))
            return@launch
        }
        // Mark the configuration as successfully tested
        val updated = config.copy(testPassed = true)
        // Saving is best effort; the UI is updated even if persisting fails
        runCatching { repo.saveLocalPrinterConfig(updated) }
        // The tested config is shown as tested even when the save above failed, because that
        // save's result is discarded.
        localPrinterConfig.value = UiState(data = updated)
        printerTest.value = UiState(data = "Teste enviado para a impressora.")
    }

    /**
     * The test logic is in AgentTokenTester, which writes its outcome through this view model.
     */
    fun testAgentToken(config: LocalPrinterConfig): Job = viewModelScope.launch { AgentTokenTester(config, this@MoreViewModel)() }

    fun refreshNews() {
        // Loading keeps the old list, but a failure below sets data to null, so unlike the other
        // sections the previous news disappears on error.
        news.value = UiState(loading = true, data = news.value.data)
        viewModelScope.launch {
            news.value = runCatching {
                val response = repo.news()
                // News is marked seen only after it loads; if marking fails, the whole load counts
                // as failed and the items are dropped.
                repo.markNewsSeen()
                response.items
            }.fold(
                onSuccess = { UiState(false, it) },
                onFailure = { UiState(false, null, it.friendlyMessage("Nao foi possivel carregar as novidades.")) },
            )
        }
    }

    fun closeToday(): Job = viewModelScope.launch {
        // Optimistic update: the store shows as closed at once, and a StoreHours with the
        // America/Sao_Paulo timezone is created when no hours were loaded yet.
        hours.value = UiState(
            loading = false,
            data = (hours.value.data ?: StoreHours(timezone = "America/Sao_Paulo"))
                .copy(isOpenNow = false, isTemporarilyClosedToday = true)
        )
        // refreshHours always runs afterwards, and its loading and result replace this state, the
        // error set here included.
        runCatching { repo.closeToday() }
            .onFailure { hours.value = UiState(false, hours.value.data, it.friendlyMessage("Nao foi possivel fechar por hoje.")) }
        refreshHours()
    }

    fun reopenToday(): Job = viewModelScope.launch {
        // Mirror of closeToday: the store shows as open at once, and a StoreHours is created from
        // defaults when none is loaded.
        hours.value = UiState(
            loading = false,
            data = (hours.value.data ?: StoreHours(timezone = "America/Sao_Paulo"))
                .copy(isOpenNow = true, isTemporarilyClosedToday = false)
        )
        runCatching { repo.reopenToday() }
            .onFailure { hours.value = UiState(false, hours.value.data, it.friendlyMessage("Nao foi possivel reabrir agora.")) }
        // Runs even after a failed reopen, replacing the optimistic isOpenNow = true with the stored
        // hours.
        refreshHours()
    }

    /**
     * No loading state is set; the hours returned by the server replace the section on success.
     */
    fun saveHours(payload: StoreHours) = viewModelScope.launch {
        runCatching { repo.updateHours(payload) }
            .onSuccess {
                showSuccess("Configuracoes salvas com sucesso.")
                hours.value = UiState(data = it)
            }
            .onFailure {
                val msg = it.friendlyMessage("Confira os horarios informados.")
                showError(msg)
                hours.value = UiState(data = hours.value.data, error = msg)
            }
    }

    fun toggleBot(enabled: Boolean) = viewModelScope.launch {
        // The returned config replaces the bot section as is, without going through the QR memory.
        bot.value = UiState(data = repo.setBotEnabled(enabled))
    }
    fun getBotQr() = viewModelScope.launch {
        // qrLoading and bot.loading both mark the request until the result is applied.
        qrLoading.value = true
        bot.value = UiState(loading = true, data = bot.value.data)
        runCatching { repo.botQr() }
            .onSuccess {
                // The QR is remembered before being merged, so a fresh QR restarts the visibility
                // window.
                rememberActiveQr(it)
                bot.value = UiState(data = keepActiveQrVisible(it))
            }
            .onFailure { bot.value = UiState(data = bot.value.data, error = it.friendlyMessage("Nao foi possivel gerar o QR Code agora.")) }
        qrLoading.value = false
        // The choice uses the data in place after the call, which is the old config if the request
        // failed. CONNECTED stops polling; a QR or WAITING_QR starts it; any other state leaves a
        // running poll as it is.
        if (bot.value.data?.status == "CONNECTED") {
            stopBotPolling()
        } else if (!bot.value.data?.qrBase64.isNullOrBlank()) {
            startBotPolling()
        } else if (bot.value.data?.status == "WAITING_QR") {
            startBotPolling()
        }
    }
    fun disconnectBot() = viewModelScope.launch {
        // Polling is stopped and the QR forgotten before the call, so a poll in flight can't show
        // the old QR again.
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
        // Replaces any running poll, so each call starts a fresh series of 30 tries, about 90
        // seconds in all.
        stopBotPolling()
        botPollingJob = viewModelScope.launch {
            repeat(30) {
                delay(3_000)
                // Failed polls are ignored but still use up one of the 30 tries.
                runCatching { repo.refreshBot() }
                    .onSuccess {
                        if (it.status == "CONNECTED") {
                            clearActiveQr()
                            bot.value = UiState(data = it)
                            stopBotPolling()
                            // return@launch ends the job right after stopBotPolling cancels it, so
                            // no later iteration writes state.
                            return@launch
                        }
                        bot.value = UiState(data = keepActiveQrVisible(it))
                    }
            }
            // After the last try the field is cleared, so a later getBotQr starts polling cleanly.
            stopBotPolling()
        }
    }

    /**
     * Guarda o ultimo QR valido para mante-lo visivel por 60 segundos.
     */
    private fun rememberActiveQr(config: BotConfig) {
        // A blank or missing QR returns early and leaves any earlier remembered QR and its
        // deadline untouched.
        val qr = config.qrBase64?.takeIf { it.isNotBlank() } ?: return
        activeQrBase64 = qr
        // The window is counted from the current wall-clock time, so later polls compare against
        // this same clock.
        activeQrVisibleUntilMs = System.currentTimeMillis() + QR_VISIBLE_TIMEOUT_MS
    }

    /**
     * Example: a QR is remembered and a poll during the window returns WAITING_QR with a blank QR,
     * so the remembered QR is put back. After the deadline the memory is cleared and the poll's
     * config is used.
     */
    private fun keepActiveQrVisible(config: BotConfig): BotConfig {
        val now = System.currentTimeMillis()

        if (config.status == "CONNECTED") {
            clearActiveQr()
            return config
        }

        val qrToKeep = activeQrBase64
        if (qrToKeep.isNullOrBlank() || now >= activeQrVisibleUntilMs) {
            clearActiveQr()
            // A blank QR is turned into null, so the screen only has to test for null.
            return config.copy(qrBase64 = if (config.qrBase64.isNullOrBlank()) null else config.qrBase64)
        }

        // A fresh non-blank QR from the poll wins over the remembered one, but it is not
        // remembered here.
        return config.copy(qrBase64 = config.qrBase64?.takeIf { it.isNotBlank() } ?: qrToKeep)
    }

    private fun clearActiveQr() {
        activeQrBase64 = null
        activeQrVisibleUntilMs = 0L
    }

    fun savePayment(settings: PaymentSettings) = viewModelScope.launch {
        // Like saveHours, no loading state is set; on success the saved settings replace the
        // section.
        runCatching { repo.updatePayment(settings) }
            .onSuccess { saved ->
                showSuccess("Configuracoes salvas com sucesso.")
                payment.value = UiState(data = saved)
            }
            .onFailure { ex ->
                val message = ex.friendlyMessage("Nao foi possivel salvar as configuracoes.")
                showError(message)
                payment.value = UiState(data = payment.value.data, error = message)
            }
    }

    fun saveStoreName(name: String) = viewModelScope.launch {
        // On success the section takes the StoreMe the repository returns, not the name that was
        // sent.
        runCatching { repo.updateStoreName(name) }
            .onSuccess { me ->
                showSuccess("Configuracoes salvas com sucesso.")
                store.value = UiState(data = me)
            }
            .onFailure { ex ->
                val message = ex.friendlyMessage("Nao foi possivel salvar o nome da loja.")
                showError(message)
                store.value = UiState(data = store.value.data, error = message)
            }
    }


    /**
     * The texts are passed in the order the repository expects; on success the returned StoreMe
     * replaces the store section.
     */
    fun saveOrderFlowSettings(
        enableTracking: Boolean,
        autoAccept: Boolean,
        rejectMessage: String,
        preparingMessage: String,
        readyForPickupMessage: String,
        outForDeliveryMessage: String,
        deliveredMessage: String,
    ) = viewModelScope.launch {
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
                store.value = UiState(data = me)
            }
            .onFailure { ex ->
                val message = ex.friendlyMessage("Nao foi possivel salvar as configuracoes de pedidos.")
                showError(message)
                store.value = UiState(data = store.value.data, error = message)
            }
    }

    /**
     * Sends only the two flags, and the store data is replaced the same way as in
     * saveOrderFlowSettings.
     */
    fun saveOrderBehaviorSettings(
        enableTracking: Boolean,
        autoAccept: Boolean,
    ) = viewModelScope.launch {
        runCatching { repo.updateOrderBehaviorSettings(enableTracking, autoAccept) }
            .onSuccess { me ->
                showSuccess("Configuracoes salvas com sucesso.")
                store.value = UiState(data = me)
            }
            .onFailure { ex ->
                val message = ex.friendlyMessage("Nao foi possivel salvar as configuracoes de pedidos.")
                showError(message)
                store.value = UiState(data = store.value.data, error = message)
            }
    }

    fun savePersistentNewOrderSound(enabled: Boolean) = viewModelScope.launch {
        // A failed save leaves both the toggle and any playing sound unchanged.
        runCatching { repo.savePersistentNewOrderSoundEnabled(enabled) }
            .onSuccess {
                if (!enabled) {
                    // The sound is stopped only when the setting is turned off, and only after the
                    // save succeeded.
                    PersistentNewOrderSound.stop("setting_disabled")
                }
                // Set directly for an immediate update; the repository flow collected in init may
                // later write the same value.
                persistentNewOrderSoundEnabled.value = enabled
                showSuccess("Configuracoes salvas com sucesso.")
            }
            .onFailure { ex ->
                showError(ex.friendlyMessage("Nao foi possivel salvar a configuracao."))
            }
    }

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
        // Both sections show loading, because the messages are saved in two separate repository
        // calls.
        store.value = UiState(loading = true, data = store.value.data)
        bot.value = UiState(loading = true, data = bot.value.data)
        val storeResult = runCatching {
            repo.updateSystemOrderMessages(rejectMessage, preparingMessage, readyForPickupMessage, outForDeliveryMessage, deliveredMessage)
        }
        // The bot messages are sent even if the store call failed, so one can succeed while the
        // other fails.
        val botResult = runCatching {
            repo.updateBotMessages(menuTemplate, pixTemplate, closedMessage)
        }
        // Each section that succeeded takes its returned data, whatever happened to the other
        // call.
        storeResult.onSuccess { store.value = UiState(data = it) }
        botResult.onSuccess { bot.value = UiState(data = it) }
        // A store failure takes precedence, so when both fail the single feedback message comes
        // from the store error.
        val error = storeResult.exceptionOrNull() ?: botResult.exceptionOrNull()
        if (error == null) {
            showSuccess("Mensagens salvas com sucesso")
        } else {
            val message = error.friendlyMessage("Nao foi possivel salvar as mensagens.")
            showError(message)
            if (storeResult.isFailure) {
                store.value = UiState(data = store.value.data, error = message)
            }
            if (botResult.isFailure) {
                bot.value = UiState(data = bot.value.data, error = message)
            }
        }
    }

    /**
     * The returned StoreMe replaces the store section; no loading state or feedback message is
     * set.
     */
    fun uploadLogo(context: Context, uri: Uri): Job = viewModelScope.launch { store.value = UiState(data = repo.uploadLogo(context, uri)) }

    fun uploadBanner(context: Context, uri: Uri): Job = viewModelScope.launch { store.value = UiState(data = repo.uploadBanner(context, uri)) }

    fun createAgent(name: String): Job = viewModelScope.launch {
        // After creation the new token is put into revealedToken, and the list is reloaded.
        agents.value = UiState(loading = true, data = agents.value.data)
        runCatching { repo.createAgent(name) }
            .onSuccess {
                revealedToken.value = it.token
                refreshAgents()
            }
            .onFailure { agents.value = UiState(data = agents.value.data, error = it.friendlyMessage("Nao foi possivel criar o agente.")) }
    }

    fun rotateAgentToken(agent: StoreAgent): Job = viewModelScope.launch {
        // No loading state is set; as in createAgent, the new token is revealed and the list
        // reloaded.
        runCatching { repo.rotateAgentToken(agent.id) }
            .onSuccess {
                revealedToken.value = it.token
                refreshAgents()
            }
            .onFailure { agents.value = UiState(data = agents.value.data, error = it.friendlyMessage("Nao foi possivel gerar novo token.")) }
    }

    fun toggleAgent(agent: StoreAgent): Job {
        return viewModelScope.launch { 
            // Sends a copy with isActive flipped; the list changes only when refreshAgents reloads
            // it.
            runCatching { repo.updateAgent(agent.copy(isActive = !agent.isActive)) }
                .onSuccess { refreshAgents() }
                .onFailure { agents.value = UiState(error = it.friendlyMessage("Nao foi possivel atualizar o agente."), data = agents.value.data) }
        }
    }

    fun deleteAgent(agent: StoreAgent): Job {
        return viewModelScope.launch { 
            // The deactivation hint is the fallback message for any delete failure.
            runCatching { repo.deleteAgent(agent.id) }
                .onSuccess { refreshAgents() }
                .onFailure { agents.value = UiState(error = it.friendlyMessage("Desative o agente antes de excluir."), data = agents.value.data) }
        }
    }

    fun savePrintAgentMode(mode: String, context: Context, printerConfigForAndroid: LocalPrinterConfig? = null): Job {
        return viewModelScope.launch { 
            printAgentConfig.value = UiState(loading = true, data = printAgentConfig.value.data)
            // This read is outside runCatching, and the local val shadows the deviceId field.
            val deviceId = repo.deviceId()
            if (mode == "ANDROID_DEVICE") { 
                // A config passed in by the screen wins over the stored one.
                val config = printerConfigForAndroid ?: repo.localPrinterConfig()
                // An invalid or missing config stops the save. Both sections get an error, and the
                // printer form is given a default config when none exists so that it can still
                // open.
                if (config == null || !config.isValid) { 
                    val message = "Configure impressora, papel, tipo de agente e token valido antes de ativar o agente Android."
                    showError(message)
                    printAgentConfig.value = UiState(error = message, data = printAgentConfig.value.data)
                    localPrinterConfig.value = UiState(error = "Configuracao local obrigatoria para ativar o agente Android.", data = config ?: LocalPrinterConfig())
                    return@launch
                }
                // The local config is saved and shown before the mode is changed on the server.
                repo.saveLocalPrinterConfig(config)
                localPrinterConfig.value = UiState(data = config)
                // Registration failures are ignored; the mode is saved regardless.
                runCatching { repo.registerPrintAgentDevice(Build.MODEL) }
            } else { 
                // Any other mode stops the foreground service, using the application context.
                PollingForegroundService.stop(context.applicationContext)
            }
            runCatching { 
                // The device id is sent only for ANDROID_DEVICE and is null for the other modes.
                val data = repo.updatePrintAgentConfig(mode, if (mode == "ANDROID_DEVICE") deviceId else null)
                if (mode == "ANDROID_DEVICE") { 
                    // A failure here fails the whole save, even though the mode update above
                    // already went through.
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
        // Hides a token revealed by createAgent or rotateAgentToken.
        revealedToken.value = null
    }

    fun ensureEmbeddedPrintAgentRunning(context: Context, reason: String): Job {
        return viewModelScope.launch {
            // Failures are swallowed; the returned Job only tells whether the attempt has
            // finished.
            runCatching { repo.ensureEmbeddedPrintAgentRunning(context, reason) }
        }
    }

    override fun onCleared() {
        // viewModelScope is cancelled after this anyway, but stopping here also clears the job
        // fields.
        stopBotPolling()
        stopBillingPolling()
        super.onCleared()
    }

    /**
     * Loading keeps the previous data visible; the result or the friendly error then replaces it.
     */
    private fun <T> launchInto(target: MutableState<UiState<T>>, call: suspend () -> T) {
        // Loading is set before the coroutine starts, with the last data still in place.
        target.value = UiState(true, target.value.data)
        // LaunchIntoTask gets the target state and the call and runs inside viewModelScope.
        viewModelScope.launch { LaunchIntoTask(target, call)() }
    }

    internal fun showSuccess(message: String) {
        // The counter is bumped first, so every message gets a new id.
        feedbackId += 1
        feedback.value = UiFeedback(feedbackId, message)
    }

    internal fun showError(message: String) {
        feedbackId += 1
        // The third argument marks the feedback as an error.
        feedback.value = UiFeedback(feedbackId, message, true)
    }

    private fun mergeBillingCharge(
        current: BillingCurrent?,
        charge: BillingCurrent
    ): BillingCurrent {
        // Each invoice field takes the charge's value when it is non-null, else the current
        // invoice's. Example: a current invoice with a txid and a charge with only a copy-paste
        // value gives both on the merged invoice.
        val mergedInvoice = (current?.invoice ?: BillingInvoiceCurrent()).copy(
            status = charge.status ?: current?.invoice?.status,
            amountCents = charge.amountCents ?: current?.invoice?.amountCents,
            dueDate = charge.dueDate ?: current?.invoice?.dueDate,
            dueDateStr = charge.dueDateStr ?: current?.invoice?.dueDateStr,
            copyPaste = charge.copyPaste ?: current?.invoice?.copyPaste,
            copiaECola = charge.copiaECola ?: current?.invoice?.copiaECola,
            qrBase64 = charge.qrBase64 ?: current?.invoice?.qrBase64,
            qrImageBase64 = charge.qrImageBase64 ?: current?.invoice?.qrImageBase64,
            qrImageUrl = charge.qrImageUrl ?: current?.invoice?.qrImageUrl,
            qrLink = charge.qrLink ?: current?.invoice?.qrLink,
            txid = charge.txid ?: current?.invoice?.txid,
            expiresAt = charge.expiresAt ?: current?.invoice?.expiresAt,
            efiCopiaECola = charge.efiCopiaECola ?: current?.invoice?.efiCopiaECola,
            efiQrImageBase64 = charge.efiQrImageBase64 ?: current?.invoice?.efiQrImageBase64
        )

        // The Pix data now lives on the merged invoice, so the top-level copies are cleared.
        return (current ?: charge).copy(
            invoice = mergedInvoice,
            status = charge.status ?: current?.status,
            amountCents = charge.amountCents ?: current?.amountCents,
            dueDate = charge.dueDate ?: current?.dueDate,
            dueDateStr = charge.dueDateStr ?: current?.dueDateStr,
            copyPaste = null,
            copiaECola = null,
            qrBase64 = null,
            qrImageBase64 = null,
            qrImageUrl = null,
            qrLink = null,
            txid = null,
            expiresAt = null,
            efiCopiaECola = null,
            efiQrImageBase64 = null
        )
    }

    /**
     * True when any copy-paste, QR image or txid field on the invoice or the top level is
     * non-blank; qrImageUrl and qrLink are not checked.
     */
    private fun BillingCurrent?.hasExistingBillingPix(): Boolean {
        if (this == null) return false
        return listOf(
            invoice?.copyPaste,
            invoice?.copiaECola,
            invoice?.efiCopiaECola,
            invoice?.qrBase64,
            invoice?.qrImageBase64,
            invoice?.efiQrImageBase64,
            invoice?.txid,
            copyPaste,
            copiaECola,
            efiCopiaECola,
            qrBase64,
            qrImageBase64,
            efiQrImageBase64,
            txid
        ).any { !it.isNullOrBlank() }
    }
}
