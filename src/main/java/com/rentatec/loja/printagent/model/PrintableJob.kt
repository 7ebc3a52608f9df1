/*
 * Holds one job to print; printRequestId defaults to null and printCopies to one.
 */
package com.rentatec.loja.printagent.model

import kotlinx.serialization.json.JsonObject

data class PrintableJob(
    val id: String,
    val type: String,
    val payload: JsonObject,
    val source: JobSource,
    val printRequestId: String? = null,
    val printCopies: Int = 1,
)
