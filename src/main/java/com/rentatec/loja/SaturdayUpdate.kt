/*
 * onChange callback for the Saturday editor. DayHoursEditor's five values replace the Saturday
 * fields of the hours draft in one assignment, so a single change notification covers all five.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.StoreHours

internal class SaturdayUpdate(
    private val draft: MutableState<StoreHours>
) : (Boolean, String, String, String, String) -> Unit {
    override fun invoke(
        enabled: Boolean,
        open: String,
        close: String,
        breakStart: String,
        breakEnd: String
    ) {
        // A new StoreHours is assigned rather than edited in place, so readers of draft see the
        // change; other days are copied over.
        draft.value = draft.value.copy(
            satEnabled = enabled,
            satOpen = open,
            satClose = close,
            satBreakStart = breakStart, satBreakEnd = breakEnd
        )
    }
}
