/*
 * Lazy-list row for the Saturday hours. It feeds the draft's five Saturday fields to
 * DayHoursEditor and routes edits through SaturdayUpdate, which is remembered per draft so the
 * callback stays the same across recompositions.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rentatec.loja.data.model.StoreHours

@Composable
internal fun LazyItemScope.SaturdayItem(
    draft: MutableState<StoreHours>
) {
    // All five Saturday values are read from draft.value during composition, so this item redraws
    // whenever the draft is replaced.
    DayHoursEditor(
        title = "Sabado",
        enabled = draft.value.satEnabled,
        open = draft.value.satOpen,
        close = draft.value.satClose,
        breakStart = draft.value.satBreakStart,
        breakEnd = draft.value.satBreakEnd,
        onChange = remember(draft) { SaturdayUpdate(draft) }
    )
}
