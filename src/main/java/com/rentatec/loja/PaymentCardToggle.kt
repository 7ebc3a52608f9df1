/*
 * Binds the payment-settings state holder so the card switch's onChange needs no lambda; reading
 * settings.value at call time keeps edits made to other fields.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

import com.rentatec.loja.data.model.PaymentSettings

/**
 * Replaces the whole value with acceptCard changed, keeping every other payment field intact.
 */
internal class PaymentCardToggle(private val settings: MutableState<PaymentSettings>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        settings.value = settings.value.copy(acceptCard = checked)
    }
}
