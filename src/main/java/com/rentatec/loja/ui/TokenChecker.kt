package com.rentatec.loja.ui

import okhttp3.OkHttpClient
import okhttp3.Request

private class TokenChecker(private val token: String) {
    suspend operator fun invoke(): Result<Unit> = runCatching {
        val request = Request.Builder()
            .url(embeddedAgentBaseUrl() + "/agent/me")
            .header("x-agent-token", token)
            .get()
            .build()
        // A blocking call that callers must keep off the main thread; any non-2xx status fails the
        // Result.
        OkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Token invalido ou agente inativo")
        }
    }
}
