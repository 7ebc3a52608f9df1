/*
 * Holds print agent settings as an immutable value; mode defaults to LEGACY and the other fields
 * to null.
 */
package com.rentatec.loja.data.model

data class PrintAgentConfig(
    val storeId: String? = null,
    val mode: String = "LEGACY",
    val activeAndroidDeviceId: String? = null,
    val updatedAt: String? = null
)
