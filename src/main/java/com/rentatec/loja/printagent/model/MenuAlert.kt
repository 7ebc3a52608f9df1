/*
 * Holds one alert record; only id and type are required, the rest may be null.
 */
package com.rentatec.loja.printagent.model

data class MenuAlert(
    val id: String,
    val type: String,
    val createdAt: String?,
    val customerPhone: String?,
    val storeId: String?
)
