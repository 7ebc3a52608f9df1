package com.rentatec.loja.data.model

// ─── Agente (loja) ──────────────────────────────────────────────────────────

data class StoreAgent(
    val id: String,
    val name: String,
    val isActive: Boolean = true,
    val tokenMasked: String? = null,
    val token: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
)
