/*
 * Applies one Friday edit from the day editor to a shared StoreHours draft, as a function object
 * taking the enabled flag and four time strings.
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState
import com.rentatec.loja.data.model.StoreHours

internal class FridayUpdate(
    private val draft: MutableState<StoreHours>
) : (Boolean, String, String, String, String) -> Unit {
    override fun invoke(
        enabled: Boolean,
        open: String,
        close: String,
        breakStart: String,
        breakEnd: String
    ) {
        // Assigns a new copied value so the MutableState notifies its readers; only the five
        // Friday fields are replaced, and every other day keeps its values.
        draft.value = draft.value.copy(
            friEnabled = enabled,
            friOpen = open,
            friClose = close,
            friBreakStart = breakStart, friBreakEnd = breakEnd
        )
    }
}
