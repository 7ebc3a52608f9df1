/*
 * Writes log entries at three levels into LocalStateStore, masking token or authorization values
 * in every message before it is stored.
 */
package com.rentatec.loja.printagent

import com.rentatec.loja.printagent.data.LocalStateStore
import com.rentatec.loja.printagent.model.LogLevel

class AppLogger(private val stateStore: LocalStateStore) {
    suspend fun info(eventType: String, message: String) {
        stateStore.addLog(LogLevel.INFO, eventType, sanitize(message))
    }

    suspend fun warn(eventType: String, message: String) {
        stateStore.addLog(LogLevel.WARN, eventType, sanitize(message))
    }

    suspend fun error(eventType: String, message: String) {
        stateStore.addLog(LogLevel.ERROR, eventType, sanitize(message))
    }

    private fun sanitize(value: String): String {
        // The match ignores case and keeps the key while replacing its value, so "Authorization:
        // abc.123" is stored as "Authorization=***".
        return value.replace(Regex("(?i)(token|authorization)\\s*[:=]\\s*[A-Za-z0-9._-]+"), "$1=***")
    }
}
