/*
 * Describes a device by its required id; the platform defaults to android, and the version and
 * label are optional.
 */
package com.rentatec.loja.data.model

data class RegisterPrintAgentDeviceRequest(
    val deviceId: String,
    val platform: String = "android",
    val appVersion: String? = null,
    val label: String? = null
)
