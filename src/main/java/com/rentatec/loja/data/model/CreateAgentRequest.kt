/*
 * Holds the name of a print agent to be created.
 */
package com.rentatec.loja.data.model

data class CreateAgentRequest(
    val name: String
)
