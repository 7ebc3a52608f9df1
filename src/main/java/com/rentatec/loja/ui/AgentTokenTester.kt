/*
 * Checks the trimmed agent token by running TokenChecker off the main thread and reports progress
 * and errors through agentTokenTest. On success it saves the token as validated and publishes the
 * updated config.
 */
package com.rentatec.loja.ui

import com.rentatec.loja.data.LocalPrinterConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AgentTokenTester(private val config: LocalPrinterConfig, private val model: MoreViewModel) {
    suspend operator fun invoke() {
        val token = config.agentToken.trim()
        if (token.isBlank()) {
            model.agentTokenTest.value = UiState(error = "Informe o token do agente.")
            return
        }
        model.agentTokenTest.value = UiState(loading = true)
        // TokenChecker makes a blocking HTTP call, so it runs on the IO dispatcher.
        val result = withContext(Dispatchers.IO) { TokenChecker(token)() }
        result.exceptionOrNull()?.let { error ->
            model.agentTokenTest.value = UiState(error = error.friendlyMessage("Token invalido ou sem acesso."))
            return
        }
        // The trimmed value is stored, so "  abc " is saved as "abc".
        val updated = config.copy(agentToken = token, agentTokenValidated = true)
        model.repo.saveLocalPrinterConfig(updated)
        model.localPrinterConfig.value = UiState(data = updated)
        model.agentTokenTest.value = UiState(data = "Token validado com sucesso.")
    }
}
