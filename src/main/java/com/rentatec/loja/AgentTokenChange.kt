package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.LocalPrinterConfig

internal class AgentTokenChange(
    private val printerDraft: MutableState<LocalPrinterConfig>,
) : (String) -> Unit {
    override fun invoke(token: String) {
        // Trims the input and clears agentTokenValidated, so any edit requires testing the token again.
        printerDraft.value = printerDraft.value.copy(agentToken = token.trim(), agentTokenValidated = false)
    }
}
