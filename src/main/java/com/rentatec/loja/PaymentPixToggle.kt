/*
 * Callback for the Pix switch on the payment screen. Like the cash and change toggles, it edits
 * only the local draft and not the server.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

import com.rentatec.loja.data.model.PaymentSettings

/**
 * Swaps in a copy with only acceptPix changed. The new instance makes state readers recompose.
 */
internal class PaymentPixToggle(private val settings: MutableState<PaymentSettings>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        settings.value = settings.value.copy(acceptPix = checked)
    }
}
