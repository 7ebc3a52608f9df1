/*
 * Renders the Wednesday row of the store-hours editor by passing the Wednesday fields of the
 * shared StoreHours draft to DayHoursEditor. Edits flow back through a WednesdayUpdate, remembered
 * per draft, that replaces the draft value.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rentatec.loja.data.model.StoreHours

@Composable
internal fun LazyItemScope.WednesdayItem(
    draft: MutableState<StoreHours>
) {
    // Reading draft.value here subscribes this item to the whole StoreHours, so an edit to any day
    // recomposes it.
    DayHoursEditor(
        title = "Quarta",
        enabled = draft.value.wedEnabled,
        open = draft.value.wedOpen,
        close = draft.value.wedClose,
        breakStart = draft.value.wedBreakStart,
        breakEnd = draft.value.wedBreakEnd,
        onChange = remember(draft) { WednesdayUpdate(draft) }
    )
}
