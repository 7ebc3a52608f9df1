/*
 * Immutable user message with an id; isError defaults to false.
 */
package com.rentatec.loja.ui

data class UiFeedback(
    val id: Long,
    val message: String,
    val isError: Boolean = false
)
