/*
 * Wraps a list of NewsItem that defaults to an empty list when the constructor is called without
 * one.
 */
package com.rentatec.loja.data.model

data class NewsResponse(
    val items: List<NewsItem> = emptyList()
)
