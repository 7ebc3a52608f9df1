package com.rentatec.loja.printagent.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal fun JsonObject.stringOrNull(key: String): String? {
    val primitive = this[key] as? JsonPrimitive
    return primitive?.contentOrNull
}

private fun intOrNull(jsonObject: JsonObject, key: String): Int? {
    val primitive = jsonObject[key] as? JsonPrimitive
    // Non-integer text such as "2.5" counts as absent.
    return primitive?.contentOrNull?.toIntOrNull()
}

internal fun JsonObject.printCopies(): Int {
    val rootCopies = intOrNull(this, "printCopies")
        ?: intOrNull(this, "copies")
        ?: intOrNull(this, "printCopiesRequired")
    val payload = this["payload"] as? JsonObject
    val payloadCopies = payload?.let { jsonObject ->
        intOrNull(jsonObject, "printCopies")
            ?: intOrNull(jsonObject, "copies")
            ?: intOrNull(jsonObject, "printCopiesRequired")
    }
    // Root keys win over payload keys, and within each level printCopies beats copies, which beats
    // printCopiesRequired. The result is clamped to 1..2, so 5 gives 2, 0 gives 1, absent gives 1.
    return (rootCopies ?: payloadCopies ?: 1).coerceIn(1, 2)
}
