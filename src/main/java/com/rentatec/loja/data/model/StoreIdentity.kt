package com.rentatec.loja.data.model

// ─── Loja ────────────────────────────────────────────────────────────────────

data class StoreIdentity(
    val id: String,
    val name: String,
    val slug: String
)
