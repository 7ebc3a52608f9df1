/*
 * Zero-argument callback that passes its held context to openAppBatterySettings on each call.
 */
package com.rentatec.loja

import android.content.Context

internal class OpenBatterySettings(private val context: Context) : () -> Unit {
    override fun invoke() = openAppBatterySettings(context)
}
