/*
 * Sends the current printer draft, read at click time, to the view model so it can test the agent
 * token.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.ui.MoreViewModel

internal class TestAgentTokenClick(
    private val vm: MoreViewModel,
    private val printerDraft: MutableState<LocalPrinterConfig>,
) : () -> Unit {
    override fun invoke() {
        vm.testAgentToken(printerDraft.value)
    }
}
