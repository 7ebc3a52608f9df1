/*
 * Applies one Sunday edit to a shared StoreHours draft, in the same way as the Friday callback, by
 * replacing the draft state's value.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.StoreHours

internal class SundayUpdate(
    private val draft: MutableState<StoreHours>
) : (Boolean, String, String, String, String) -> Unit {
    /**
     * Arguments are matched by position to the function type: enabled, open, close, breakStart,
     * breakEnd. A caller that passes them in another order would store times in the wrong Sunday
     * fields.
     */
    override fun invoke(
        enabled: Boolean,
        open: String,
        close: String,
        breakStart: String,
        breakEnd: String
    ) {
        draft.value = draft.value.copy(
            sunEnabled = enabled,
            sunOpen = open,
            sunClose = close,
            sunBreakStart = breakStart,
            sunBreakEnd = breakEnd
        )
    }
}
