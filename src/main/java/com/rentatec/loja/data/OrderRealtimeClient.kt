/*
 * Opens the store's order-event stream over HTTP and exposes it as a Flow. Each collection reads
 * the current session token and issues a server-sent-events request on a shared OkHttp client.
 * Blocking line reads run in a child coroutine on the IO dispatcher. When the collector stops,
 * awaitClose cancels the call, which unblocks the read and ends the coroutine.
 */
package com.rentatec.loja.data

import com.rentatec.loja.BuildConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

// One client for every repository's stream, built on the first stream opened.
private val client = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.MILLISECONDS)
    .build()

/**
 * The store's order-event stream (SSE). Each event the server sends is one Unit; the flow ends
 * when the server closes the stream and fails on an HTTP or network error, so callers reconnect.
 */
class OrderRealtimeClient(
    private val sessionStore: SessionStore
) {
    fun orderEvents(): Flow<Unit> = callbackFlow {
        // The token is read once per collection, so a login or logout takes effect only when the
        // flow is collected again.
        val token = sessionStore.state.first().token
        val builder = Request.Builder()
            .url(BuildConfig.API_URL + "store/orders/stream")
            .header("Accept", "text/event-stream")
        // Without a token, the request is sent with no Authorization header.
        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        val call = client.newCall(builder.build())

        // execute() blocks, so it runs on Dispatchers.IO inside the flow's own scope, which
        // cancellation reaches.
        launch(Dispatchers.IO) {
            val result = runCatching {
                call.execute().use { response ->
                    if (!response.isSuccessful) throw IOException("order stream HTTP ${response.code}")
                    val source = response.body!!.source()
                    // An event is dispatched at the blank line that ends it, if it carried data;
                    // comment lines such as ": ping" only keep the connection alive.
                    var hasData = false
                    while (true) {
                        // readUtf8Line returns null at the end of the stream, which ends the loop
                        // and lets the flow complete normally.
                        val line = source.readUtf8Line() ?: break
                        if (line.startsWith("data:")) {
                            hasData = true
                        } else if (line.isEmpty() && hasData) {
                            hasData = false
                            // send suspends when the flow's buffer is full, so a slow collector
                            // pauses reading instead of losing events.
                            send(Unit)
                        }
                    }
                }
            }
            // A null exception completes the flow; any failure inside, including a non-2xx
            // response, fails it with that exception.
            close(result.exceptionOrNull())
        }

        // Cancelling the call aborts the blocking read, so the IO coroutine can finish once
        // collection stops.
        awaitClose { call.cancel() }
    }
}
