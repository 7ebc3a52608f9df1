/*
 * Draws Monday's row of the store-hours editor from the shared StoreHours draft. It reads the mon*
 * fields and passes edits to MondayUpdate, which writes a new copy back into that same draft.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rentatec.loja.data.model.StoreHours

@Composable
internal fun LazyItemScope.MondayItem(
    draft: MutableState<StoreHours>
) {
    DayHoursEditor(
        title = "Segunda",
        enabled = draft.value.monEnabled,
        open = draft.value.monOpen,
        close = draft.value.monClose,
        breakStart = draft.value.monBreakStart,
        breakEnd = draft.value.monBreakEnd,
        onChange = remember(draft) { MondayUpdate(draft) }
    )
}
