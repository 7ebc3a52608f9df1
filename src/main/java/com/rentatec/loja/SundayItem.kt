/*
 * Lazy-list row for the Sunday hours. The five Sunday fields of the hours draft go to
 * DayHoursEditor by position, after the title: enabled, open, close, break start, break end. Edits
 * return through SundayUpdate.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rentatec.loja.data.model.StoreHours

/**
 * Reading draft.value subscribes this item to the draft, so it recomposes after each onChange
 * write. Remembering the lambda per draft gives DayHoursEditor the same callback across
 * recompositions.
 */
@Composable
internal fun LazyItemScope.SundayItem(draft: MutableState<StoreHours>) {
    DayHoursEditor(
        "Domingo",
        draft.value.sunEnabled,
        draft.value.sunOpen,
        draft.value.sunClose,
        draft.value.sunBreakStart,
        draft.value.sunBreakEnd,
        // Writes the edited Sunday fields back into the draft
        remember(draft) { SundayUpdate(draft) }
    )
}
