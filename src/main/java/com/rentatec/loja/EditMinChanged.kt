package com.rentatec.loja

import androidx.compose.runtime.MutableState

private class EditMinChanged(
    private val editMin: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Drops non-digit characters, so "-3a" becomes "3" and negatives cannot be typed.
        editMin.value = value.filter { it.isDigit() }
    }
}
