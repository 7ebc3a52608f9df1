/*
 * Names a source product id, and mode defaults to "replace" when it is left out.
 */
package com.rentatec.loja.data.model

data class CloneOptionGroupsRequest(
    val sourceProductId: String,
    val mode: String = "replace"
)
