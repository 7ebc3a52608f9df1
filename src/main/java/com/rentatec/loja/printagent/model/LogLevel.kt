/*
 * Lists three log severities, which kotlinx.serialization encodes by name.
 */
package com.rentatec.loja.printagent.model

import kotlinx.serialization.Serializable

@Serializable
enum class LogLevel {
    INFO,
    WARN,
    ERROR
}
