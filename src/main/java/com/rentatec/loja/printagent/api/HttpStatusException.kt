package com.rentatec.loja.printagent.api

import java.io.IOException

/**
 * The message reads "HTTP 404: <preview>". Being an IOException, I/O catch blocks also handle it.
 */
private class HttpStatusException(val statusCode: Int, bodyPreview: String) :
    IOException("HTTP $statusCode: $bodyPreview")
