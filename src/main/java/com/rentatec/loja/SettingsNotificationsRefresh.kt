/*
 * Re-reads from the system whether this app may post notifications and stores the answer in shared
 * state, so composables reading it recompose.
 */
package com.rentatec.loja

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationManagerCompat

class SettingsNotificationsRefresh(
    private val context: Context,
    private val notificationsEnabled: MutableState<Boolean>
) {
    operator fun invoke() {
        notificationsEnabled.value = NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}
