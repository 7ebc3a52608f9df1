/*
 * Asks the view model to test the printer described by the current draft, read when clicked, using
 * the given Android context.
 */
package com.rentatec.loja

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.ui.MoreViewModel

internal class TestPrinterClick(
    private val vm: MoreViewModel,
    private val context: Context,
    private val printerDraft: MutableState<LocalPrinterConfig>,
) : () -> Unit {
    override fun invoke() {
        vm.testPrinter(context, printerDraft.value)
    }
}
