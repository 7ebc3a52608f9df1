package com.rentatec.loja

/**
 * Pairs a status string with the label shown for it.
 */
data class CustomerAction(
    val status: String,
    val label: String
)
