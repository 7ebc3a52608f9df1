/*
 * Exposes the store session and the login and registration status to Compose UI, and runs each
 * action through the repository on viewModelScope. Login and registration first set a loading
 * state, then replace it with data or a readable error once the repository call returns or throws.
 */
package com.rentatec.loja.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatec.loja.data.SessionState
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.data.model.PublicStoreRegisterRequest
import com.rentatec.loja.data.model.PublicStoreRegisterResponse
import com.rentatec.loja.data.model.ViaCepResponse
import com.rentatec.loja.push.PersistentNewOrderSound
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppViewModel(private val repo: StoreRepository) : ViewModel() {
    /**
     * Starts as an empty SessionState until the repository emits. It stays subscribed upstream for
     * five seconds after the last collector leaves, so a brief gap such as a configuration change
     * does not restart it.
     */
    val session: StateFlow<SessionState> = repo.session.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SessionState())
    val loginState: MutableState<UiState<Unit>> = mutableStateOf(UiState<Unit>())
    val registerState: MutableState<UiState<PublicStoreRegisterResponse>> = mutableStateOf(UiState<PublicStoreRegisterResponse>())

    fun login(email: String, password: String) {
        loginState.value = UiState(loading = true)
        viewModelScope.launch {
            // runCatching turns any exception from the repository into an error state, so the
            // coroutine does not crash. Unit only marks that login finished.
            loginState.value = runCatching { repo.login(email, password) }
                .fold(
                    onSuccess = { UiState(data = Unit) },
                    onFailure = {
                        Log.e("AppViewModel", "Falha ao entrar: ${it.message}", it)
                        UiState(error = it.friendlyMessage("Falha ao entrar"))
                    },
                )
        }
    }

    fun registerStore(request: PublicStoreRegisterRequest) {
        registerState.value = UiState(loading = true)
        viewModelScope.launch {
            registerState.value = runCatching { repo.registerStore(request) }
                .fold(
                    onSuccess = { UiState(data = it) },
                    onFailure = {
                        Log.e("AppViewModel", "Falha ao cadastrar restaurante: ${it.message}", it)
                        UiState(error = it.friendlyMessage("Nao foi possivel criar o restaurante."))
                    },
                )
        }
    }

    /**
     * Returns registration to idle, so an earlier success or error is not shown again.
     */
    fun clearRegisterState() {
        registerState.value = UiState()
    }

    /**
     * Not wrapped, so callers must catch lookup failures themselves.
     */
    suspend fun lookupCep(cep: String): ViaCepResponse = repo.lookupCep(cep)

    fun logout() {
        // Stopped before the coroutine launches, so the sound ends even if repo.logout suspends or
        // fails.
        PersistentNewOrderSound.stop("logout")
        viewModelScope.launch { repo.logout() }
    }


    fun registerPushToken(token: String) {
        viewModelScope.launch {
            // Failures are dropped and leave no UI state behind.
            runCatching { repo.registerPushTokensForCurrentDevice(token, "activity") }
        }
    }

}
