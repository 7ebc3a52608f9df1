/*
 * Stores the new-order sound setting in the view model's persistent state.
 */
package com.rentatec.loja.ui

private class SoundEnabledSetter(private val model: MoreViewModel) {
    suspend operator fun invoke(enabled: Boolean) {
        model.persistentNewOrderSoundEnabled.value = enabled
    }
}
