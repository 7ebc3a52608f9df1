package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.StoreHours

/**
 * An instance of this class is itself the editor's onChange function.
 */
internal class WednesdayUpdate(
    private val draft: MutableState<StoreHours>
) : (Boolean, String, String, String, String) -> Unit {
    override fun invoke(
        enabled: Boolean,
        open: String,
        close: String,
        breakStart: String,
        breakEnd: String
    ) {
        // Assigning a new copy keeps every other day's hours and notifies Compose readers of
        // draft.
        draft.value = draft.value.copy(
            wedEnabled = enabled,
            wedOpen = open,
            wedClose = close,
            wedBreakStart = breakStart, wedBreakEnd = breakEnd
        )
    }
}
