/*
 * Share action for the menu link, built from a context and the URL to send.
 */
package com.rentatec.loja

import android.content.Context
import android.content.Intent

/**
 * Shares the menu link as plain text through the system chooser.
 */
internal class ShareMenuLinkAction(private val context: Context, private val menuUrl: String) : () -> Unit {
    override fun invoke() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, menuUrl)
        // The chooser shows the share picker every time, even when a default app for the type is
        // set.
        context.startActivity(Intent.createChooser(send, "Compartilhar"))
    }
}
