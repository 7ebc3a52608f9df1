/*
 * Creates the order notification channels and registers AppForegroundState for activity lifecycle
 * callbacks once per process start.
 */
package com.rentatec.loja

import android.app.Application
import com.rentatec.loja.push.OrderNotificationChannels

class RentaTecApp : Application() {
    override fun onCreate() {
        super.onCreate()
        OrderNotificationChannels.ensureChannels(this)
        registerActivityLifecycleCallbacks(AppForegroundState)
    }
}
