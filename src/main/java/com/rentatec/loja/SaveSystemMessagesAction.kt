/*
 * Gathers the edited system-message texts from Compose states and passes them to the view model's
 * saveSystemMessages when the action is invoked.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

import com.rentatec.loja.ui.MoreViewModel

internal class SaveSystemMessagesAction(
    private val vm: MoreViewModel,
    private val rejectMessage: MutableState<String>,
    private val preparingMessage: MutableState<String>,
    private val readyForPickupMessage: MutableState<String>,
    private val outForDeliveryMessage: MutableState<String>,
    private val deliveredMessage: MutableState<String>,
    private val menuTemplate: MutableState<String>,
    private val pixTemplate: MutableState<String>,
    private val closedMessage: MutableState<String>,
) : () -> Unit {
    /**
     * Each state is read when the action runs, so the latest edits are saved.
     */
    override fun invoke() {
        // The arguments are positional and must stay in the same order as saveSystemMessages'
        // parameters. Only the menu and PIX templates fall back to built-in text when blank, and a
        // value of only spaces counts as blank. The other messages are sent exactly as typed, even
        // when empty.
        vm.saveSystemMessages(
            rejectMessage.value,
            preparingMessage.value,
            readyForPickupMessage.value,
            outForDeliveryMessage.value,
            deliveredMessage.value,
            menuTemplate.value.ifBlank {
                "Ola!\n\nAqui esta o cardapio da {storeName}:\n{menuUrl}"
            },
            pixTemplate.value.ifBlank {
                "Pagamento via PIX. Por favor, envie o comprovante por aqui para confirmar seu pedido."
            },
            closedMessage.value,
        )
    }
}
