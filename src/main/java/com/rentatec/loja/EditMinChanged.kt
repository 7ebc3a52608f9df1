/*
 * Keeps only the digits of the typed minimum, so "1a2" becomes "12".
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class EditMinChanged(
    private val editMin: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        editMin.value = value.filter { it.isDigit() }
    }
}
