/*
 * Keeps only the digits of the typed maximum, so "1a2" becomes "12".
 */
package com.rentatec.loja

import androidx.compose.runtime.MutableState

internal class EditMaxChanged(
    private val editMax: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        editMax.value = value.filter { it.isDigit() }
    }
}
