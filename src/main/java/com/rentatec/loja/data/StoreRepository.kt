package com.rentatec.loja.data

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

private fun Uri.toPart(context: Context, field: String): MultipartBody.Part {
    // A URI that cannot be opened uploads an empty body instead of failing.
    val bytes = context.contentResolver.openInputStream(this)?.use { it.readBytes() }
        ?: ByteArray(0)
    // Falls back to image/jpeg when the resolver reports no MIME type.
    val type = context.contentResolver.getType(this) ?: "image/jpeg"
    val body = bytes.toRequestBody(type.toMediaTypeOrNull())
    // Every part is sent with the same file name, whatever its source.
    return MultipartBody.Part.createFormData(field, "rentatec-image", body)
}

// Resumes with the task result, or null when the task did not succeed.
private suspend fun <T> Task<T>.awaitOrNull(): T? = suspendCoroutine { continuation ->
    addOnCompleteListener { task ->
        continuation.resume(if (task.isSuccessful) task.result else null)
    }
}
