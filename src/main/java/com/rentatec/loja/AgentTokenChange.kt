package com.rentatec.loja

import com.rentatec.loja.data.LocalPrinterConfig

internal class AgentTokenChange(
    private val printerDraft: androidx.compose.runtime.MutableState<LocalPrinterConfig>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Trims the input and clears agentTokenValidated, so any edit requires testing the token again.
        printerDraft.value = printerDraft.value.copy(agentToken = it.trim(), agentTokenValidated = false)
    }
}
