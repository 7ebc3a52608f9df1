/*
 * Carries a public store registration result: id, slug and an optional StoreIdentity.
 */
package com.rentatec.loja.data.model

data class PublicStoreRegisterResponse(
    val storeId: String,
    val slug: String,
    val store: StoreIdentity? = null
)
