/*
 * Stores the fee text exactly as typed, leaving numeric parsing to whoever builds
 * DeliveryAreaSaveAction.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class DeliveryAreaFeeChange(
    private val feeState: MutableState<String>
) :
    (String) -> Unit {
    override fun invoke(value: String) {
        feeState.value = value
    }

}
