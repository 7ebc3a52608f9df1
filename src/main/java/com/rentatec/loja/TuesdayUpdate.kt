/*
 * Writes the five Tuesday values DayHoursEditor reports into the shared StoreHours draft,
 * replacing the draft with a new copy. TuesdayItem creates one instance per draft state and passes
 * it as the editor's change callback, so each edit in the row lands here.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.StoreHours

/**
 * A named class implementing the five-argument function type, so an instance can be passed
 * directly as DayHoursEditor's onChange.
 */
internal class TuesdayUpdate(
    private val draft: MutableState<StoreHours>
) : (Boolean, String, String, String, String) -> Unit {
    /**
     * The parameter order must match DayHoursEditor's callback: enabled, open, close, break start,
     * break end.
     */
    override fun invoke(
        enabled: Boolean,
        open: String,
        close: String,
        breakStart: String,
        breakEnd: String
    ) {
        // Copies the whole StoreHours, so every other day's fields are kept, and assigning a new
        // value lets Compose observe the edit.
        draft.value = draft.value.copy(
            tueEnabled = enabled,
            tueOpen = open,
            tueClose = close,
            tueBreakStart = breakStart, tueBreakEnd = breakEnd
        )
    }
}
