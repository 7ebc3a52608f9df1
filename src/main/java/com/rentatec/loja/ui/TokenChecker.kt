/*
 * Checks an agent token against the embedded agent's "/api/agent/me" endpoint, sending it both as
 * a bearer token and in X-Agent-Token.
 */
package com.rentatec.loja.ui

import okhttp3.OkHttpClient
import okhttp3.Request

internal class TokenChecker(private val token: String) {
    suspend operator fun invoke(): Result<Unit> = runCatching {
        val request = Request.Builder()
            .url(embeddedAgentBaseUrl() + "/api/agent/me")
            .header("Authorization", "Bearer $token")
            .header("X-Agent-Token", token)
            .header("Accept", "application/json")
            .get()
            .build()
        // Here execute() blocks. A non-2xx status or any thrown exception becomes a failed Result.
        OkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Token invalido ou agente inativo")
        }
    }
}
