/*
 * Draws the print mode picker as three options, each writing a fixed code (WINDOWS, ANDROID_DEVICE
 * or NONE) into the shared selectedMode state and showing as selected when that state equals its
 * code. Because Content extends ColumnScope, it must be called from inside a Column. The Save
 * button only appears when requiresPrinter is false, and it passes the current selection to the
 * view model with null in place of a printer config.
 */
package com.rentatec.loja

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentatec.loja.ui.MoreViewModel

internal class PrintAgentModeSection(
    private val selectedMode: MutableState<String>,
    private val requiresPrinter: Boolean,
    private val canSaveMode: Boolean,
    private val vm: MoreViewModel,
    private val context: Context,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("Modo de impressao", color = TextMain, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        PrintAgentModeOption(
            label = "Usar agente Windows",
            description = "O app fica apenas como painel.",
            selected = selectedMode.value == "WINDOWS",
            onClick = SelectWindowsMode(selectedMode),
        )
        PrintAgentModeOption(
            label = "Usar agente Android neste aparelho",
            description = "Exige impressora configurada neste aparelho.",
            selected = selectedMode.value == "ANDROID_DEVICE",
            onClick = { selectedMode.value = "ANDROID_DEVICE" },
        )
        PrintAgentModeOption(
            label = "Sem impressao automatica",
            description = "Pedidos seguem no painel, sem agente automatico.",
            selected = selectedMode.value == "NONE",
            onClick = { selectedMode.value = "NONE" },
        )
        // When requiresPrinter is true, this section offers no save action of its own.
        if (!requiresPrinter) {
            Spacer(Modifier.height(12.dp))
            // Enabled only when canSaveMode holds and the view model's print agent config is not
            // loading; either condition alone disables it.
            Button(
                onClick = { vm.savePrintAgentMode(selectedMode.value, context, null) },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = canSaveMode && !vm.printAgentConfig.value.loading,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Green),
            ) {
                Text("Salvar", fontWeight = FontWeight.Bold)
            }
        }
    }
}
