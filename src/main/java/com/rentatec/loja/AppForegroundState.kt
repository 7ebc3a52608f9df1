/*
 * Tracks whether any activity of the app is visible by counting start and stop callbacks. It
 * counts only once it is registered with the Application as lifecycle callbacks, and only the
 * started and stopped callbacks change the count.
 */
package com.rentatec.loja

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts started activities, so the app is in the foreground while at least one is visible.
 */
object AppForegroundState : Application.ActivityLifecycleCallbacks {
    @Volatile
    private var startedActivities = 0

    val isInForeground: Boolean
        get() = startedActivities > 0

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero, so a stop without a matching start never leaves a negative count. This
        // happens when the callbacks are registered after an activity has already started.
        startedActivities = (startedActivities - 1).coerceAtLeast(0)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
