package com.rentatec.loja.printagent.service

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun PollingCoordinator.runSafetyPolling() = coroutineScope {
    while (isActive) {
        // Re-read every pass so interval changes apply without restarting.
        val intervalMs = currentPollingIntervalMs()
        logPollingInterval(intervalMs)
        // Delay comes first, so the first safety cycle never repeats the startup one.
        delay(intervalMs)
        runCycle("safety")
    }
}
