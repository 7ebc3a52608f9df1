/*
 * A no-argument callback that asks the system to view a fixed chat link through an ACTION_VIEW
 * intent.
 */
package com.rentatec.loja

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.ColumnScope

internal class OpenSupportChatOneAction(
    private val scope: ColumnScope,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/5500000000001"))
        // runCatching drops any exception from startActivity, for example when no app can handle
        // the link, so the tap then does nothing.
        runCatching { context.startActivity(intent) }
    }
}
