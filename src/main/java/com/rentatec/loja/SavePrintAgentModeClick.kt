/*
 * Saves the selected print agent mode together with the printer draft, reading both values when
 * clicked rather than when this handler is built.
 */
package com.rentatec.loja

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.ui.MoreViewModel

internal class SavePrintAgentModeClick(
    private val vm: MoreViewModel,
    private val context: Context,
    private val selectedMode: MutableState<String>,
    private val printerDraft: MutableState<LocalPrinterConfig>,
) : () -> Unit {
    override fun invoke() {
        vm.savePrintAgentMode(selectedMode.value, context, printerDraft.value)
    }
}
