package com.rentatec.loja.printagent.print

import java.net.InetSocketAddress
import java.net.Socket

/** Envio TCP cru para impressoras de rede. */
class TcpPrinterTransport {

    /**
     * Rejects a blank host or non-positive port at once, without retrying; otherwise each attempt
     * opens a fresh socket, connects within timeoutMs and writes the whole payload.
     */
    fun send(host: String, port: Int, payload: ByteArray, timeoutMs: Int = 5000): Result<Unit> {
        if (host.isBlank()) return Result.failure(IllegalArgumentException("IP da impressora não configurado"))
        if (port <= 0) return Result.failure(IllegalArgumentException("Porta inválida"))
        return retryTcp(maxAttempts = 2) {
            Socket().use { socket ->
                socket.soTimeout = timeoutMs
                // The host is trimmed so stray spaces in the configured address do not break name
                // resolution.
                socket.connect(InetSocketAddress(host.trim(), port), timeoutMs)
                socket.getOutputStream().use { out ->
                    out.write(payload)
                    out.flush()
                }
            }
        }
    }

    /**
     * Only connects and closes, sending nothing, so success means the printer accepted a TCP
     * connection.
     */
    fun testConnection(host: String, port: Int, timeoutMs: Int = 6000): Result<Unit> {
        if (host.isBlank()) return Result.failure(IllegalArgumentException("IP da impressora não configurado"))
        if (port <= 0) return Result.failure(IllegalArgumentException("Porta inválida"))
        return retryTcp(maxAttempts = 2) {
            Socket().use { it.connect(InetSocketAddress(host.trim(), port), timeoutMs) }
        }
    }

    /**
     * Returns on the first attempt that throws nothing; with two attempts, the worst case is two
     * failures and one 350 ms pause.
     */
    private fun retryTcp(maxAttempts: Int, block: () -> Unit): Result<Unit> {
        var lastError: Throwable? = null
        repeat(maxAttempts) { attempt ->
            runCatching { block() }.onSuccess { return@retryTcp Result.success(Unit) }
                .onFailure { lastError = it }
            // Skips the pause after the final attempt.
            if (attempt + 1 < maxAttempts) {
                Thread.sleep(350)
            }
        }
        // The fallback error is used only when maxAttempts is zero or less.
        return Result.failure(lastError ?: IllegalStateException("Falha de conexão TCP"))
    }
}
