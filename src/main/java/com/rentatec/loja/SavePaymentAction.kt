/*
 * Save callback that hands the current payment settings held in shared state to the view model's
 * savePayment.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

import com.rentatec.loja.data.model.PaymentSettings
import com.rentatec.loja.ui.MoreViewModel

internal class SavePaymentAction(private val vm: MoreViewModel, private val settings: MutableState<PaymentSettings>) : () -> Unit {
    override fun invoke() {
        // The value is read when the callback runs, not when it is built, so later edits are
        // saved.
        vm.savePayment(settings.value)
    }
}
