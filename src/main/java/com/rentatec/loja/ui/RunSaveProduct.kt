package com.rentatec.loja.ui

import android.content.Context
import android.net.Uri

import com.rentatec.loja.data.model.ProductPayload

private suspend fun MenuViewModel.runSaveProduct(id: String?, payload: ProductPayload, context: Context?, newImageUri: Uri?, onDone: () -> Unit) {
    val result = runCatching {
        val saved = if (id == null) repo.createProduct(payload) else repo.updateProduct(id, payload)
        // Uses saved.id so a new product gets the id the repository returned. Skipped unless both
        // context and URI are given; an upload error is reported as a save failure.
        if (context != null && newImageUri != null) repo.uploadProductImage(context, saved.id, newImageUri)
    }
    val error = result.exceptionOrNull()
    if (error == null) {
        message.value = null
        refresh()
        onDone()
    } else {
        message.value = friendlyMessage(error, "Nao foi possivel salvar o produto.")
    }
}
