/*
 * Writes the new active flag straight into the shared Compose state holder.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class DeliveryAreaActiveChange(
    private val activeState: MutableState<Boolean>
) :
    (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        activeState.value = active
    }

}
