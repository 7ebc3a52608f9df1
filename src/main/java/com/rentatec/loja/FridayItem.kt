/*
 * Shows the Friday row of a store-hours editor in a lazy list: it reads the five Friday fields
 * from a shared draft StoreHours state and sends edits back through FridayUpdate.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rentatec.loja.data.model.StoreHours

@Composable
internal fun LazyItemScope.FridayItem(
    draft: MutableState<StoreHours>
) {
    // The callback is remembered with draft as its key, so recompositions reuse one FridayUpdate
    // while the same state object is passed, and get a new one only when draft changes.
    DayHoursEditor(
        title = "Sexta",
        enabled = draft.value.friEnabled,
        open = draft.value.friOpen,
        close = draft.value.friClose,
        breakStart = draft.value.friBreakStart,
        breakEnd = draft.value.friBreakEnd,
        onChange = remember(draft) { FridayUpdate(draft) }
    )
}
