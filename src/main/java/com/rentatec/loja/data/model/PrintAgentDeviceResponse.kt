/*
 * Carries a print agent device record; every field is nullable and defaults to null when absent.
 */
package com.rentatec.loja.data.model

data class PrintAgentDeviceResponse(
    val id: String? = null,
    val storeId: String? = null,
    val deviceId: String? = null,
    val platform: String? = null,
    val appVersion: String? = null,
    val label: String? = null,
    val lastSeenAt: String? = null,
    val updatedAt: String? = null
)
