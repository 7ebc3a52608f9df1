/*
 * Logout payload: both identifiers are optional, and roles defaults to PANEL plus ANDROID_AGENT.
 */
package com.rentatec.loja.data.model

data class StoreLogoutRequest(
    val pushToken: String? = null,
    val deviceId: String? = null,
    val roles: List<String> = listOf("PANEL", "ANDROID_AGENT")
)
