/*
 * Callback for the change-for-cash switch. The write only touches the MutableState draft, so
 * nothing reaches the server until the payment screen's save button runs.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

import com.rentatec.loja.data.model.PaymentSettings

/**
 * Copies settings with requireChangeForCash (change for cash paid on delivery) changed. Other fields carry over from the current value.
 */
internal class PaymentChangeForCashToggle(private val settings: MutableState<PaymentSettings>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        settings.value = settings.value.copy(requireChangeForCash = checked)
    }
}
