/*
 * Handles locked-boot, boot-completed and package-replaced broadcasts. For each, it recreates the
 * order notification channels and queues a startup recovery through AppStartupRecovery, passing
 * the broadcast action as the reason. Any other action is only logged.
 */
package com.rentatec.loja.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.rentatec.loja.push.AppStartupRecovery
import com.rentatec.loja.push.OrderNotificationChannels

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action becomes an empty string, which falls through to the
        // ignored-action branch.
        val action = intent?.action.orEmpty()
        Log.i(TAG, "BootReceiver chamado action=$action")

        when (action) {
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                OrderNotificationChannels.ensureChannels(context.applicationContext)
                // Only a package replace replaces a pending sync; the boot actions keep one.
                AppStartupRecovery.enqueue(
                    context = context,
                    reason = action.ifBlank { "unknown" },
                    replace = action == Intent.ACTION_MY_PACKAGE_REPLACED
                )
            }
            else -> {
                Log.i(TAG, "action ignorada action=$action")
            }
        }
    }

    companion object {
        private const val TAG = "BootRecovery"
    }
}
