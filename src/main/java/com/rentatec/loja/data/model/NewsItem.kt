/*
 * Holds one news entry: id, title and body are required, pinned defaults to false, and both
 * timestamps are nullable strings.
 */
package com.rentatec.loja.data.model

data class NewsItem(
    val id: String,
    val title: String,
    val body: String,
    val pinned: Boolean = false,
    val createdAt: String? = null,
    val publishedAt: String? = null
)
