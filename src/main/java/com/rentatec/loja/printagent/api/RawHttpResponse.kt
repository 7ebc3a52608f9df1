package com.rentatec.loja.printagent.api

/**
 * Holds one response's status, body text and optional content type.
 */
private data class RawHttpResponse(
    val statusCode: Int,
    val body: String,
    val contentType: String?,
)
