/*
 * Both fields are nullable and default to null, so an instance can be built with neither the key
 * nor the URL.
 */
package com.rentatec.loja.data.model

data class ImageUploadResponse(
    val imageKey: String? = null,
    val imageUrl: String? = null
)
