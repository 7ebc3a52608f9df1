/*
 * Zero-argument callback that passes its held context to openAppNotificationSettings on each call.
 */
package com.rentatec.loja

import android.content.Context

internal class OpenNotificationSettings(private val context: Context) : () -> Unit {
    override fun invoke() = openAppNotificationSettings(context)
}
