package com.rentatec.loja.data.model

/**
 * The email field also carries a phone number when the user logs in with one.
 */
data class LoginRequest(
    val email: String,
    val password: String
)
