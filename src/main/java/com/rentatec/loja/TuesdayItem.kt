/*
 * Renders the Tuesday row of the store-hours editor by passing the Tuesday fields of the shared
 * StoreHours draft to DayHoursEditor. Changes made in the editor are written back to the same
 * draft through a remembered TuesdayUpdate.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rentatec.loja.data.model.StoreHours

/**
 * As a LazyItemScope extension, it can only be called from inside a lazy list's item.
 */
@Composable
internal fun LazyItemScope.TuesdayItem(
    draft: MutableState<StoreHours>
) {
    // remember(draft) keeps one updater per state object, so recompositions pass the same onChange
    // instance instead of allocating a new one.
    DayHoursEditor(
        title = "Terca",
        enabled = draft.value.tueEnabled,
        open = draft.value.tueOpen,
        close = draft.value.tueClose,
        breakStart = draft.value.tueBreakStart,
        breakEnd = draft.value.tueBreakEnd,
        onChange = remember(draft) { TuesdayUpdate(draft) }
    )
}
