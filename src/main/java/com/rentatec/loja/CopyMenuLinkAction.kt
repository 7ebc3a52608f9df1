/*
 * A click handler object that puts the given menu URL on the system clipboard as plain text
 * labelled Link do cardapio.
 */
package com.rentatec.loja

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/**
 * Copies the menu link to the clipboard.
 */
internal class CopyMenuLinkAction(private val context: Context, private val menuUrl: String) : () -> Unit {
    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Link do cardapio", menuUrl))
    }
}
