/*
 * Defines one log record that kotlinx.serialization can encode and decode.
 */
package com.rentatec.loja.printagent.model

import kotlinx.serialization.Serializable

@Serializable
data class LogEntry(
    val id: Long,
    val timestampMs: Long,
    val level: LogLevel,
    val eventType: String,
    val message: String
)
