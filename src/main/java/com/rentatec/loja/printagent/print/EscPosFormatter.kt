package com.rentatec.loja.printagent.print

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * JSON null, non-numeric or out-of-range content gives null instead of throwing.
 */
internal fun JsonPrimitive.intOrNull(): Int? = contentOrNull?.toIntOrNull()

internal fun JsonPrimitive.longOrNull(): Long? = contentOrNull?.toLongOrNull()
