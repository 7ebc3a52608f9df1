/*
 * Keeps the store dashboard's three pieces of screen state (summary, store details, accepted-order
 * count) as Compose state and reloads them from the repository. `refresh` fetches all three in one
 * coroutine, and the realtime loop and the close/reopen actions each end by calling it. Each state
 * is replaced with a whole new `UiState` object rather than changed in place.
 */
package com.rentatec.loja.ui

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.data.model.DashboardSummary
import com.rentatec.loja.data.model.OrderSummary
import com.rentatec.loja.data.model.StoreMe
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DashboardViewModel(private val repo: StoreRepository) : ViewModel() {
  val summary = mutableStateOf(UiState<DashboardSummary>())
  val store = mutableStateOf(UiState<StoreMe>())
  val acceptedOrders = mutableStateOf(UiState<Int>())
  private var realtimeJob: Job? = null

  /**
   * A silent refresh skips setting the loading flags, so event-driven updates do not show
   * spinners. A normal refresh keeps the old data visible while it loads.
   */
  fun refresh(silent: Boolean = false) {
    if (!silent) {
      summary.value = UiState(loading = true, data = summary.value.data)
      store.value = UiState(loading = true, data = store.value.data)
      acceptedOrders.value = UiState(loading = true, data = acceptedOrders.value.data)
    }
    viewModelScope.launch {
      // The three fetches run one after another, and each is caught on its own, so one failing
      // does not stop the rest. A failed summary or store fetch drops its earlier data.
      summary.value = runCatching { repo.dashboard() }.fold(
        onSuccess = { UiState(data = it) },
        onFailure = { UiState(loading = false, error = it.friendlyMessage("Nao foi possivel carregar o resumo.")) },
      )
      store.value = runCatching { repo.getStore() }.fold(
        onSuccess = { UiState(data = it) },
        onFailure = { UiState(loading = false, error = it.friendlyMessage("Nao foi possivel carregar a loja.")) },
      )
      // Holds the number of orders that pass `isAcceptedForDashboard`. On failure the last known
      // count is kept next to the error.
      acceptedOrders.value = runCatching { repo.orders(null).count(OrderSummary::isAcceptedForDashboard) }.fold(
        onSuccess = { count ->
          UiState(data = count)
        },
        onFailure = {
          UiState(
            loading = false,
            data = acceptedOrders.value.data,
            error = it.friendlyMessage("Nao foi possivel carregar os pedidos."),
          )
        },
      )
    }
  }

  fun startRealtime() {
    // This guard stops a second collecting loop from starting while one is still running.
    if (realtimeJob?.isActive == true) return
    realtimeJob = viewModelScope.launch {
      // Resubscribe to order events after the stream ends or fails
      while (true) {
        runCatching {
          repo.orderEvents().collect {
            refresh(true)
          }
        }
        delay(2000)
      }
    }
  }

  fun stopRealtime() {
    realtimeJob?.cancel()
    realtimeJob = null
  }

  fun closeToday() {
    viewModelScope.launch {
      // A failure here is ignored, and the refresh still reloads what the repository now reports.
      runCatching { repo.closeToday() }
      refresh(false)
    }
  }

  fun reopenToday() {
    viewModelScope.launch {
      runCatching { repo.reopenToday() }
      refresh(false)
    }
  }
}
