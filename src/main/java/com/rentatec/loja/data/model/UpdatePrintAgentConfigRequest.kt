/*
 * Print agent config payload: mode must be given, while deviceId is optional and null by default.
 */
package com.rentatec.loja.data.model

data class UpdatePrintAgentConfigRequest(
    val mode: String,
    val deviceId: String? = null
)
