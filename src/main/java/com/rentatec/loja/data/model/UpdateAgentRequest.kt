/*
 * Agent update payload in which name and isActive are both optional and default to null.
 */
package com.rentatec.loja.data.model

data class UpdateAgentRequest(
    val name: String? = null,
    val isActive: Boolean? = null
)
