/*
 * Renders the Thursday row of the store-hours editor by reading the five Thursday fields from the
 * shared StoreHours draft and handing them to DayHoursEditor. Edits come back through a
 * ThursdayUpdate that writes a new draft value, which recomposes the row.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rentatec.loja.data.model.StoreHours

@Composable
internal fun LazyItemScope.ThursdayItem(
    draft: MutableState<StoreHours>
) {
    // Keyed on draft: the same updater survives recompositions, and a different state object gets
    // a new updater bound to it.
    DayHoursEditor(
        title = "Quinta",
        enabled = draft.value.thuEnabled,
        open = draft.value.thuOpen,
        close = draft.value.thuClose,
        breakStart = draft.value.thuBreakStart,
        breakEnd = draft.value.thuBreakEnd,
        onChange = remember(draft) { ThursdayUpdate(draft) }
    )
}
