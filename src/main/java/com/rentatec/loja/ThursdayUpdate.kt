/*
 * Turns DayHoursEditor's five-value change callback into one write of the Thursday fields on the
 * shared StoreHours draft. Because it implements the function type, an instance is passed where a
 * lambda would be, and ThursdayItem remembers one per draft.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.StoreHours

internal class ThursdayUpdate(
    private val draft: MutableState<StoreHours>
) : (Boolean, String, String, String, String) -> Unit {
    override fun invoke(
        enabled: Boolean,
        open: String,
        close: String,
        breakStart: String,
        breakEnd: String
    ) {
        // Only the Thursday fields change; copy carries every other day over unchanged from the
        // current draft value.
        draft.value = draft.value.copy(
            thuEnabled = enabled,
            thuOpen = open,
            thuClose = close,
            thuBreakStart = breakStart, thuBreakEnd = breakEnd
        )
    }
}
