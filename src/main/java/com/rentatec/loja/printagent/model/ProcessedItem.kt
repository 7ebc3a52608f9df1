package com.rentatec.loja.printagent.model

import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so decoding accepts JSON missing them.
 */
@Serializable
data class ProcessedItem(
    val id: String,
    val processing: Boolean = false,
    val printed: Boolean = false,
    val acknowledgedRemote: Boolean = false,
    val lastAttemptMs: Long = 0L,
    val lastSuccessMs: Long = 0L,
    val lastError: String = "",
)
