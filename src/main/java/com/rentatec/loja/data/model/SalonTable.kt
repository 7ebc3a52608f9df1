/*
 * Describes a numbered table, active by default, with an optional name, status and current session
 * id.
 */
package com.rentatec.loja.data.model

data class SalonTable(
    val id: String,
    val number: Int,
    val name: String? = null,
    val isActive: Boolean = true,
    val status: String? = null,
    val currentSessionId: String? = null
)
