/*
 * Pairs a token string with a StoreAgent; both fields are required.
 */
package com.rentatec.loja.data.model

data class RotateAgentTokenResponse(
    val token: String,
    val agent: StoreAgent
)
