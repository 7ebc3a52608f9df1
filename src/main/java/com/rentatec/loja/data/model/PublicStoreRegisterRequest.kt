/*
 * Bundles the login credentials and full address needed to register a store.
 */
package com.rentatec.loja.data.model

/**
 * Only complement and reference are nullable and default to null, so every other field must be
 * given.
 */
data class PublicStoreRegisterRequest(
    val name: String,
    val email: String,
    val password: String,
    val addressZipCode: String,
    val addressCity: String,
    val addressState: String,
    val addressDistrict: String,
    val addressStreet: String,
    val addressNumber: String,
    val addressComplement: String? = null,
    val addressReference: String? = null
)
