/*
 * Holds bot settings as an immutable data class: enabled defaults to false and every other field
 * defaults to null.
 */
package com.rentatec.loja.data.model

data class BotConfig(
    val enabled: Boolean = false,
    val status: String? = null,
    val connectedPhone: String? = null,
    val qrBase64: String? = null,
    val lastWebhookError: String? = null,
    val menuTemplate: String? = null,
    val orderTemplate: String? = null,
    val pixTemplate: String? = null,
    val closedMessage: String? = null
)
