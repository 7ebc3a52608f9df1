package com.rentatec.loja

import androidx.compose.runtime.MutableState

import com.rentatec.loja.ui.MoreViewModel

internal class SaveSystemMessagesAction(
    private val vm: MoreViewModel,
    private val rejectMessageDelegate: MutableState<String>,
    private val preparingMessageDelegate: MutableState<String>,
    private val readyForPickupMessageDelegate: MutableState<String>,
    private val outForDeliveryMessageDelegate: MutableState<String>,
    private val deliveredMessageDelegate: MutableState<String>,
    private val menuTemplateDelegate: MutableState<String>,
    private val pixTemplateDelegate: MutableState<String>,
    private val closedMessageDelegate: MutableState<String>,
) : Function0<Unit> {
    /**
     * Each delegate is read when the action runs, so the latest edits are saved.
     */
    override fun invoke() {
        vm.saveSystemMessages(
            rejectMessageDelegate.value,
            preparingMessageDelegate.value,
            readyForPickupMessageDelegate.value,
            outForDeliveryMessageDelegate.value,
            deliveredMessageDelegate.value,
            menuTemplateDelegate.value.ifBlank {
                "Ola!\n\nAqui esta o cardapio da {storeName}:\n{menuUrl}"
            },
            pixTemplateDelegate.value.ifBlank {
                "Pagamento via PIX. Por favor, envie o comprovante por aqui para confirmar seu pedido."
            },
            closedMessageDelegate.value,
        )
    }
}
