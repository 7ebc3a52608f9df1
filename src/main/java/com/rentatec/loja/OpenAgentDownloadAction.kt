/*
 * Wraps a fixed download link as a no-argument click callback that hands the link and the held
 * context to openExternalUrl.
 */
package com.rentatec.loja

import android.content.Context

internal class OpenAgentDownloadAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openExternalUrl(context, "https://downloads.example/agente/agente.exe")
    }
}
