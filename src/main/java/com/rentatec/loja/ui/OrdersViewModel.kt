/*
 * Holds the order screen's state as Compose observable values and drives it from a
 * StoreRepository. Loads go through loadOrders, which updates the order list and, while none is
 * loaded, the store details, then re-evaluates the persistent new-order sound. Manual refresh, the
 * realtime event stream, an 8-second poll, order actions and failure reconciliation all lead into
 * loadOrders. Order actions run through runOrderAction, which drops a second action on the same
 * order until the first finishes and exposes a per-order progress label. The sound needs
 * bindPersistentSoundContext before it can start, but stopping it needs no context.
 */
package com.rentatec.loja.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.data.model.OrderDetails
import com.rentatec.loja.data.model.OrderSummary
import com.rentatec.loja.data.model.StoreMe
import com.rentatec.loja.push.PersistentNewOrderSound
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class OrdersViewModel(private val repo: StoreRepository) : ViewModel() {
    val status = mutableStateOf("NEW")
    var query = mutableStateOf("")
    val orders = mutableStateOf(UiState<List<OrderSummary>>())
    val selected = mutableStateOf(UiState<OrderDetails?>())
    val store = mutableStateOf(UiState<StoreMe?>())
    val actionError = mutableStateOf<String?>(null)
    val persistentNewOrderSoundEnabled = mutableStateOf(false)
    /**
     * Maps an order id to the progress label shown while an action on that order runs; the entry
     * is removed when the action finishes, on success or failure.
     */
    val orderActionLabels = mutableStateMapOf<String, String>()
    private var realtimeJob: Job? = null
    private var pollingJob: Job? = null
    private var appContextForSound: Context? = null
    /**
     * Ids of orders with an action in flight; runOrderAction adds an id before launching and
     * removes it afterwards, so a repeated tap on the same order is ignored.
     */
    private val activeActionIds = mutableSetOf<String>()

    init {
        viewModelScope.launch {
            // collectLatest mirrors each emitted setting into state and immediately starts or
            // stops the sound to match it.
            repo.persistentNewOrderSoundEnabled.collectLatest { enabled ->
                persistentNewOrderSoundEnabled.value = enabled
                updatePersistentNewOrderSound("setting_changed")
            }
        }
    }

    /**
     * Returns whether the order fetch succeeded. A silent load skips the loading flag, so
     * background refreshes leave the list as it is until new data arrives. On failure the previous
     * list is kept alongside the error. The store is fetched only while it has no data, so after
     * one success it is not fetched here again.
     */
    private suspend fun loadOrders(newStatus: String, silent: Boolean = false): Boolean {
        status.value = newStatus
        val previousOrders = orders.value.data
        if (!silent) orders.value = UiState(loading = true, data = previousOrders)
        val result = runCatching { repo.orders(null) }
            .onSuccess { orders.value = UiState(data = it) }
            .onFailure {
                orders.value = UiState(
                    data = previousOrders,
                    error = it.friendlyMessage("Nao foi possivel carregar os pedidos. Verifique sua internet.")
                )
            }
        if (store.value.data == null) {
            runCatching { repo.getStore() }
                .onSuccess { store.value = UiState(data = it) }
                .onFailure { store.value = UiState(data = store.value.data, error = it.friendlyMessage("Nao foi possivel carregar a loja.")) }
        }
        updatePersistentNewOrderSound("orders_loaded")
        return result.isSuccess
    }
    /**
     * Fire-and-forget wrapper that defaults to reloading the current tab.
     */
    fun refresh(newStatus: String = status.value, silent: Boolean = false) { viewModelScope.launch { loadOrders(newStatus, silent) } }
    fun startRealtime() {
        // Only realtimeJob is checked, so a second call while it runs starts nothing; stopRealtime
        // nulls both jobs, so the next start launches fresh ones.
        if (realtimeJob?.isActive == true) return
        realtimeJob = viewModelScope.launch {
            // Each event triggers a silent refresh; when the stream ends or throws, the error is
            // swallowed and the loop resubscribes after 2 seconds.
            while (true) {
                runCatching {
                    repo.orderEvents().collect {
                        refresh(silent = true)
                    }
                }
                delay(2_000)
            }
        }
        // Also refreshes silently every 8 seconds, whether or not events arrive.
        pollingJob = viewModelScope.launch {
            while (true) {
                delay(8_000)
                refresh(silent = true)
            }
        }
    }
    fun stopRealtime() {
        realtimeJob?.cancel()
        pollingJob?.cancel()
        realtimeJob = null
        pollingJob = null
    }
    /**
     * Shows loading with no previous details, then replaces it with the fetched order or a
     * friendly error.
     */
    fun open(id: String) { selected.value = UiState(loading = true); viewModelScope.launch { selected.value = runCatching { repo.order(id) }.fold({ UiState<OrderDetails?>(data = it) }, { UiState<OrderDetails?>(error = it.friendlyMessage("Nao foi possivel abrir o pedido.")) }) } }
    fun closeDetails() { selected.value = UiState(data = null) }
    fun reprint(id: String) {
        runOrderAction(
            id = id,
            loadingLabel = "Atualizando...",
            actionName = "reprint",
            call = { repo.reprint(id) },
            targetFilter = { status.value }
        )
    }
    fun markPrinting(id: String) {
        runOrderAction(
            id = id,
            loadingLabel = "Atualizando...",
            actionName = "mark_printing",
            call = { repo.markPrinting(id) },
            targetFilter = { status.value }
        )
    }
    /**
     * After a successful accept, triggers the embedded print sync tagged with the order id; a
     * failure there is only logged by runOrderAction.
     */
    fun accept(id: String, context: Context) {
        runOrderAction(
            id = id,
            loadingLabel = "Aceitando...",
            actionName = "accept",
            call = { repo.acceptOrder(id) },
            afterSuccess = { repo.triggerEmbeddedPrintSync(context, "accept_order:$id") },
            targetFilter = { status.value }
        )
    }
    /**
     * Closes the details panel after success instead of reopening it.
     */
    fun reject(id: String) {
        runOrderAction(
            id = id,
            loadingLabel = "Recusando...",
            actionName = "reject",
            call = { repo.rejectOrder(id) },
            reopenDetails = false,
            targetFilter = { status.value }
        )
    }
    /**
     * The parameter shadows the status field, hence this.status for the tab to reload.
     */
    fun updateCustomerStatus(id: String, status: String) {
        runOrderAction(
            id = id,
            loadingLabel = "Atualizando...",
            actionName = "customer_status:$status",
            call = { repo.updateCustomerStatus(id, status) },
            targetFilter = { this.status.value }
        )
    }
    private fun <T> runOrderAction(
        id: String,
        loadingLabel: String,
        actionName: String,
        call: suspend () -> T,
        reopenDetails: Boolean = true,
        afterSuccess: suspend (T) -> Unit = {},
        targetFilter: (T) -> String,
    ) {
        // Set.add returns false when the id is already present, which is how a duplicate action is
        // detected.
        if (!activeActionIds.add(id)) {
            Log.d("RentaTecOrders", "ignored duplicate action=$actionName orderId=$id")
            return
        }
        // Clears any earlier action error so only this action's outcome shows.
        actionError.value = null
        orderActionLabels[id] = loadingLabel
        viewModelScope.launch {
            Log.i("RentaTecOrders", "start action=$actionName orderId=$id")
            runCatching { call() }
                .onSuccess { response ->
                    Log.i("RentaTecOrders", "success action=$actionName orderId=$id response=$response")
                    // targetFilter picks the tab to reload from the response; every caller here
                    // passes the current tab. This reload is not silent, so the list shows
                    // loading.
                    loadOrders(targetFilter(response), silent = false)
                    runCatching { afterSuccess(response) }
                        .onFailure { Log.e("RentaTecOrders", "post-success hook failed action=$actionName orderId=$id", it) }
                    if (reopenDetails) open(id) else closeDetails()
                }
                .onFailure {
                    Log.e("RentaTecOrders", "error action=$actionName orderId=$id", it)
                    actionError.value = "Nao foi possivel atualizar o pedido. Verifique sua internet e tente novamente."
                    reconcileAfterFailedAction(id)
                }
            // Runs after both branches, so the label and the per-order lock are released on
            // success and on failure.
            orderActionLabels.remove(id)
            activeActionIds.remove(id)
            updatePersistentNewOrderSound(actionName)
        }
    }
    /**
     * Re-reads the order after a failed action so the list and details show its current server
     * state. If that read also fails, the current tab is reloaded; otherwise the list switches to
     * the order's tab and the details show the fresh copy.
     */
    private suspend fun reconcileAfterFailedAction(id: String) {
        val refreshedOrder = runCatching { repo.order(id) }.getOrNull()
        if (refreshedOrder == null) {
            loadOrders(status.value, silent = true)
        } else {
            val targetStatus = filterForOrder(refreshedOrder.status, refreshedOrder.customerOrderStatus)
            loadOrders(targetStatus, silent = true)
            selected.value = UiState(data = refreshedOrder)
        }
    }
    // Picks the status tab under which the given order should be listed.
    internal fun filterForOrder(orderStatus: String, customerOrderStatus: String?): String {
        // A missing customer status counts as RECEIVED, and the checks run top-down, so their
        // order matters. For example, orderStatus PRINTING with customerOrderStatus null yields
        // ACCEPTED. The PRINTING and PRINTED branches are reached only when the customer status
        // matches none of the checks above. Unknown combinations keep the current tab.
        val customerStatus = customerOrderStatus ?: "RECEIVED"
        return when {
            orderStatus == "NEW" -> "NEW"
            orderStatus == "CANCELLED" || customerStatus == "CANCELLED" -> "CANCELLED"
            customerStatus == "RECEIVED" -> "ACCEPTED"
            customerStatus == "PREPARING" -> "PREPARING"
            customerStatus == "READY_FOR_PICKUP" -> "READY_FOR_PICKUP"
            customerStatus == "OUT_FOR_DELIVERY" -> "OUT_FOR_DELIVERY"
            customerStatus == "DELIVERED" || customerStatus == "FINISHED" -> "FINISHED"
            orderStatus == "PRINTING" -> "PREPARING"
            orderStatus == "PRINTED" -> "FINISHED"
            else -> status.value
        }
    }
    internal fun updatePersistentNewOrderSound(reason: String) {
        // Manual review needs a loaded store with auto-accept off, so with no store data yet the
        // sound is stopped. Example: setting on, store loaded with autoAcceptOrders false and two
        // NEW orders, so the sound starts with the reason suffix :2.
        val autoAccept = store.value.data?.autoAcceptOrders ?: false
        val shouldManualReview = store.value.data != null && !autoAccept
        val newOrders = (orders.value.data ?: emptyList()).count { it.status.equals("NEW", ignoreCase = true) }
        val enabled = persistentNewOrderSoundEnabled.value && shouldManualReview && newOrders > 0
        if (enabled) {
            // Without a bound context the start is skipped, while stop needs no context.
            appContextForSound?.let { PersistentNewOrderSound.start(it, "$reason:$newOrders") }
        } else {
            PersistentNewOrderSound.stop("$reason:pending=$newOrders manual=$shouldManualReview enabled=${persistentNewOrderSoundEnabled.value}")
        }
    }
    fun bindPersistentSoundContext(context: Context) {
        // Keeps the application context rather than the caller's, so the ViewModel does not hold
        // on to an Activity.
        appContextForSound = context.applicationContext
        updatePersistentNewOrderSound("context_bound")
    }
    override fun onCleared() {
        // Stops the sound when the ViewModel is cleared, so it does not keep playing after this
        // screen's state is gone.
        PersistentNewOrderSound.stop("orders_vm_cleared")
        super.onCleared()
    }
}
