/*
 * Carries a push token, with the platform defaulting to android and the role to PANEL.
 */
package com.rentatec.loja.data.model

data class PushTokenRequest(
    val token: String,
    val platform: String = "android",
    val deviceId: String? = null,
    val role: String = "PANEL"
)
