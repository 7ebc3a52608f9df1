/*
 * Pairs a token string with a StoreIdentity; neither has a default, so both must be supplied.
 */
package com.rentatec.loja.data.model

data class LoginResponse(
    val token: String,
    val store: StoreIdentity,
)
