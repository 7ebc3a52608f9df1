/*
 * A callback that stores each value it receives in the closed-message state, so readers of that
 * state see the latest text.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class SystemClosedMessageUpdater(
    private val closedMessage: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        closedMessage.value = value
    }
}
