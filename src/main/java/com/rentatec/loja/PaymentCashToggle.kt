/*
 * Callback for the cash-at-counter switch on the payment screen. Each tap replaces the whole
 * PaymentSettings draft with a copy.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

import com.rentatec.loja.data.model.PaymentSettings

/**
 * Updates acceptCash through a copy, so other toggles set earlier are preserved.
 */
internal class PaymentCashToggle(private val settings: MutableState<PaymentSettings>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        settings.value = settings.value.copy(acceptCash = checked)
    }
}
