/*
 * Maps order summaries and this device's printer settings onto the values the screens use, builds
 * the embedded agent's base URL, and turns any Throwable into a short Portuguese message for the
 * user. friendlyMessage first asks apiErrorMessage for a readable "message" field in an HTTP error
 * body. It then asks rootCause for the innermost exception and classifies the error by that
 * exception's type and by substrings of the outer message. looksTechnical filters the server's
 * message and the raw message alike, so URLs, host names, exception names and IP addresses never
 * reach the screen.
 */
package com.rentatec.loja.ui

import com.google.gson.JsonParser
import com.rentatec.loja.BuildConfig
import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.data.model.OrderSummary
import com.rentatec.loja.printagent.model.AgentType
import com.rentatec.loja.printagent.model.PrinterPaperSize
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import retrofit2.HttpException

/**
 * Only orders the customer side marks RECEIVED, and that are neither NEW nor CANCELLED, count as
 * accepted.
 */
fun OrderSummary.isAcceptedForDashboard(): Boolean = status != "NEW" && status != "CANCELLED" && customerOrderStatus == "RECEIVED"

/**
 * Any value other than "58mm", including null, falls back to 80 mm.
 */
fun LocalPrinterConfig.toPaperSize(): PrinterPaperSize = if (paperSize == "58mm") PrinterPaperSize.MM_58 else PrinterPaperSize.MM_80

/**
 * Anything other than "BOTH" is treated as KITCHEN.
 */
fun LocalPrinterConfig.toAgentType(): AgentType = if (agentType == "BOTH") AgentType.BOTH else AgentType.KITCHEN

/**
 * Drops the trailing slash and then a trailing "/api", leaving only the scheme and host.
 */
fun embeddedAgentBaseUrl(): String = BuildConfig.API_URL.trimEnd('/').removeSuffix("/api")

/**
 * Example: an HttpException whose body is {"message":"Loja fechada"} returns "Loja fechada". With
 * no body and the message "HTTP 500 Server Error", the "HTTP 5" check gives "Erro ao conectar ao
 * servidor". "HTTP 404 Not Found" gives "Registro nao encontrado.", and "HTTP 400 Bad Request"
 * gives the fallback.
 */
fun Throwable.friendlyMessage(fallback: String = "Nao foi possivel concluir. Tente novamente."): String {
    val message = this.message.orEmpty()
    // The type checks below use this innermost cause, so an UnknownHostException wrapped in
    // another exception still counts as no connection.
    val root = rootCause(this)
    val apiMessage = apiErrorMessage(this)
    // A readable server message always wins over the checks below.
    if (!apiMessage.isNullOrBlank()) return apiMessage
    // Order matters: network and 5xx checks run before the status-code substrings, and any message
    // containing "400" returns the fallback before the 404 and 401 checks run.
    return when {
        // These substrings are searched in the outer throwable's own message, not in the root
        // cause's message.
        root is UnknownHostException || root is UnknownServiceException ||
            message.contains("Unable to resolve host", ignoreCase = true) ||
            message.contains("No address associated", ignoreCase = true) -> "Sem conexão com a internet"
        root is SocketTimeoutException || root is ConnectException ||
            message.contains("timeout", ignoreCase = true) || message.contains("timed out", ignoreCase = true) ||
            message.contains("Failed to connect", ignoreCase = true) || message.contains("Falha de conexao", ignoreCase = true) ||
            message.contains("HTTP 5", ignoreCase = true) -> "Erro ao conectar ao servidor"
        // Matches the server's wording about products still linked to a category, and swaps it for
        // a fixed sentence.
        message.contains("existem produtos vinculados", ignoreCase = true) ||
            message.contains("produtos vinculados", ignoreCase = true) -> "Nao e possivel apagar esta categoria porque existem produtos vinculados."
        message.contains("400") -> fallback
        message.contains("404") -> "Registro nao encontrado."
        message.contains("401") -> "Sessao expirada. Entre novamente."
        // A message that passes every check above and still looks technical is replaced by the
        // fallback; any other message is shown as it is.
        message.isBlank() || message.looksTechnical() -> fallback
        else -> message
    }
}

/**
 * Yields a message only for retrofit HttpExceptions; every other throwable returns null at once.
 */
private fun apiErrorMessage(throwable: Throwable): String? {
    val httpException = throwable as? HttpException ?: return null
    // An empty or missing error body means there is no server message to show.
    val raw = httpException.response()?.errorBody()?.string().orEmpty()
    if (raw.isBlank()) return null
    // Bodies that are not JSON, not an object, or lack a string "message" yield null instead of
    // throwing.
    return runCatching {
        // Example: {"message":null} makes asString throw, and a JSON array makes asJsonObject
        // throw, so both end as null. {"message":"java.lang.IllegalStateException"} is parsed but
        // rejected by looksTechnical.
        JsonParser.parseString(raw)
            .asJsonObject
            .get("message")
            ?.asString
    }.getOrNull()?.takeIf { it.isNotBlank() && !it.looksTechnical() }
}

/**
 * Walks the cause chain down to the deepest exception. Example: an IOException caused by a
 * SocketTimeoutException returns the SocketTimeoutException.
 */
private fun rootCause(throwable: Throwable): Throwable {
    var current = throwable
    // Stops when the cause is null or points back to itself.
    while (current.cause != null && current.cause !== current) current = current.cause!!
    return current
}

// Messages with URLs, hosts, exception names or IP addresses are not shown to the user.
private fun String.looksTechnical(): Boolean =
    contains("://") ||
        contains(".com", ignoreCase = true) ||
        contains(".br", ignoreCase = true) ||
        contains("host", ignoreCase = true) ||
        contains("Exception", ignoreCase = true) ||
        contains("java.", ignoreCase = true) ||
        Regex("""\b\d{1,3}(?:\.\d{1,3}){3}\b""").containsMatchIn(this)

/**
 * One minute, in milliseconds.
 */
internal const val QR_VISIBLE_TIMEOUT_MS = 60_000L
