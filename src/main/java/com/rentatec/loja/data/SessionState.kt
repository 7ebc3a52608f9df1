/*
 * Immutable session values; SavedLoginState holds only the email or phone, empty by default.
 */
package com.rentatec.loja.data

/**
 * The logged-in store as kept by SessionStore; a null token means nobody is logged in.
 */
data class SessionState(
    val token: String? = null,
    val storeId: String? = null,
    val storeName: String? = null,
    val storeSlug: String? = null,
)

data class SavedLoginState(
    val emailOrPhone: String = "",
)
