/*
 * Renders the orders settings block as heading, toggles and save button inside the caller's
 * column. Tracking and auto-accept are read from caller-owned states. The persistent-sound row
 * takes its value from the view model instead. The save button's action receives the view model
 * and both local states.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.rentatec.loja.ui.MoreViewModel

@Composable
internal fun ColumnScope.SettingsOrdersSection(
    tracking: MutableState<Boolean>,
    autoAccept: MutableState<Boolean>,
    vm: MoreViewModel,
) {
    Text("Pedidos", fontWeight = FontWeight.Bold, color = TextMain)
    Spacer(Modifier.height(8.dp))
    // Reading tracking.value here makes this row recompose whenever the state changes.
    ToggleRow(
        "Acompanhamento do cliente",
        tracking.value,
        SettingsTrackingToggle(tracking),
    )
    ToggleRow(
        "Aceitar automaticamente",
        autoAccept.value,
        SettingsAutoAcceptToggle(autoAccept),
    )
    // Unlike the two rows above, this one reads the view model's sound flag and gets a handler
    // built from vm, not from a local state.
    ToggleDescriptionRow(
        "Toque persistente ate aceitar pedido",
        "Quando ativado, o som de novo pedido continuara tocando ate o pedido ser aceito.",
        vm.persistentNewOrderSoundEnabled.value,
        SettingsSoundToggle(vm),
    )
    Spacer(Modifier.height(8.dp))
    // Sends the current values of both local toggles. Until this is pressed, their changes live
    // only in the states passed in.
    GreenButton(
        "Salvar pedidos",
        Icons.Default.Save,
        SettingsSaveBehavior(vm, tracking, autoAccept),
    )
}
