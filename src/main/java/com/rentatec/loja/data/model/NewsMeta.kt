/*
 * Holds the latest published timestamp as a nullable string and an unread flag that defaults to
 * false.
 */
package com.rentatec.loja.data.model

data class NewsMeta(
    val latestPublishedAt: String? = null,
    val unread: Boolean = false
)
