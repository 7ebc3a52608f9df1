/*
 * Edits the store's weekly opening hours held by MoreViewModel. The screen loads hours once and
 * copies them into a draft that the seven day items edit. saveHours sends the whole draft. The
 * close and reopen buttons act at once, apart from the draft. DayHoursEditor shows one day and
 * reports every change as the full set of five values through a single onChange.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockClock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.rentatec.loja.data.model.StoreHours
import com.rentatec.loja.ui.MoreViewModel

/**
 * The hours tab: today's state with close / reopen, one editor per day on a draft, and save.
 */
@Composable
fun HoursScreen(vm: MoreViewModel) {
    LaunchedEffect(Unit) { vm.refreshHours() }
    val hours = vm.hours.value
    // Keyed on the loaded data, so any new hours from the view model replace unsaved edits. Before
    // the first load, the draft starts from a default StoreHours.
    val draft = remember(hours.data) { mutableStateOf(hours.data ?: StoreHours()) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item {
            SmartCard {
                Text("Horarios", color = TextMain, fontWeight = FontWeight.Bold)
                val closedToday = hours.data?.isTemporarilyClosedToday == true
                Text(
                    when {
                        closedToday -> "Fechado por hoje"
                        hours.data?.isOpenNow == true -> "Aberto agora"
                        else -> "Fechado agora"
                    },
                    color = TextMuted,
                )
                hours.error?.let { Text(it, color = Danger) }
                if (closedToday) OutlinedAction("Reabrir agora", Icons.Default.LockOpen, onClick = { vm.reopenToday() })
                else OutlinedAction("Fechar por hoje", Icons.Default.LockClock, onClick = { vm.closeToday() })
            }
        }
        item { MondayItem(draft) }
        item { TuesdayItem(draft) }
        item { WednesdayItem(draft) }
        item { ThursdayItem(draft) }
        item { FridayItem(draft) }
        item { SaturdayItem(draft) }
        item { SundayItem(draft) }
        // Only this button sends the draft. Day edits live in remembered state and are dropped if
        // the screen leaves composition first.
        item { GreenButton("Salvar horarios", Icons.Default.Save, { vm.saveHours(draft.value) }) }
    }
}

/**
 * One day: the enabled switch and the four times, each typed time masked by formatTimeInput.
 */
@Composable
internal fun DayHoursEditor(
    title: String,
    enabled: Boolean,
    open: String?,
    close: String?,
    breakStart: String?,
    breakEnd: String?,
    onChange: (Boolean, String, String, String, String) -> Unit,
) {
    // Null times become empty strings, so every field shows text and onChange always receives
    // non-null values.
    val o = open.orEmpty()
    val c = close.orEmpty()
    val bs = breakStart.orEmpty()
    val be = breakEnd.orEmpty()
    SmartCard {
        // Each callback object captures the other four current values, so one change is reported
        // together with the unchanged rest. For example, typing in Abre sends enabled, the new
        // open time and the existing close, break start and break end.
        ToggleRow(title, enabled, DayHoursEnabledChange(onChange, o, c, bs, be))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SmartTextField(o, DayHoursOpenChange(onChange, enabled, c, bs, be), "Abre", Icons.Default.Schedule, Modifier.weight(1f), KeyboardType.Number)
            SmartTextField(c, DayHoursCloseChange(onChange, enabled, o, bs, be), "Fecha", Icons.Default.Schedule, Modifier.weight(1f), KeyboardType.Number)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SmartTextField(bs, DayHoursBreakStartChange(onChange, enabled, o, c, be), "Inicio pausa", Icons.Default.Schedule, Modifier.weight(1f), KeyboardType.Number)
            SmartTextField(be, DayHoursBreakEndChange(onChange, enabled, o, c, bs), "Fim pausa", Icons.Default.Schedule, Modifier.weight(1f), KeyboardType.Number)
        }
    }
}
