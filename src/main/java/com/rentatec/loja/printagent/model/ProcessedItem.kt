package com.rentatec.loja.printagent.model

import kotlinx.serialization.Serializable

/**
 * Every field except jobId has a default, so decoding accepts JSON missing them.
 */
@Serializable
data class ProcessedItem(
    val jobId: String,
    val processing: Boolean = false,
    val printed: Boolean = false,
    val acknowledgedRemote: Boolean = false,
    val updatedAt: Long = 0L,
    val printedAt: Long = 0L,
    val error: String = "",
)
