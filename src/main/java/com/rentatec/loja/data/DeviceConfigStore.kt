/*
 * Keeps per-device settings in a Preferences DataStore: a lazily generated device id, a new-order
 * sound flag, and printer settings keyed by store and device. Every store-scoped read or write
 * first calls getOrCreateDeviceId, so the keys it builds always embed a non-blank id. Printer
 * values are stored as strings, and missing entries fall back to defaults when read.
 */
package com.rentatec.loja.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.UUID

class DeviceConfigStore(
    private val context: Context
) {
    private val deviceIdKey = stringPreferencesKey("device_id")
    private val persistentNewOrderSoundKey = booleanPreferencesKey("persistent_new_order_sound")

    /**
     * Emits an empty string until an id has been stored, so callers must treat blank as "not yet
     * created".
     */
    val deviceId: Flow<String> =
        context.deviceDataStore.data.map { preferences ->
            preferences[deviceIdKey].orEmpty()
        }

    /**
     * A missing entry reads as false, so the sound stays off until it is explicitly saved.
     */
    val persistentNewOrderSoundEnabled: Flow<Boolean> =
        context.deviceDataStore.data.map { preferences ->
            preferences[persistentNewOrderSoundKey] == true
        }


    /**
     * With store "s1" and device "abc", this yields "print_agent_mode_s1_abc".
     */
    private fun printAgentModeKey(storeId: String, deviceId: String): Preferences.Key<String> =
        stringPreferencesKey("print_agent_mode_${storeId}_${deviceId}")

    /**
     * With field "tcp_port", store "s1" and device "abc", this yields "printer_tcp_port_s1_abc".
     */
    private fun printerKey(storeId: String, deviceId: String, field: String): Preferences.Key<String> =
        stringPreferencesKey("printer_${field}_${storeId}_${deviceId}")

    suspend fun savePersistentNewOrderSoundEnabled(enabled: Boolean) {
        context.deviceDataStore.edit { preferences ->
            preferences[persistentNewOrderSoundKey] = enabled
        }
    }

    /**
     * A fast path returns the stored id without writing. Otherwise it generates a UUID and stores
     * it only if the key is still empty inside the edit transaction.
     */
    suspend fun getOrCreateDeviceId(): String {
        val currentId = deviceId.first()

        if (currentId.isNotBlank()) {
            return currentId
        }

        val generatedId = UUID.randomUUID().toString()

        // Only store the generated id if no other caller stored one in the meantime.
        context.deviceDataStore.edit { preferences ->
            val existingId = preferences[deviceIdKey]

            if (existingId.isNullOrBlank()) {
                preferences[deviceIdKey] = generatedId
            }
        }

        // This re-reads after the edit, so a caller that lost the race returns the id another
        // caller stored rather than its own. The generated id is used only if the stored value is
        // still blank.
        return deviceId.first().ifBlank {
            generatedId
        }
    }


    suspend fun savePrintAgentMode(storeId: String, mode: String) {
        val currentDeviceId = getOrCreateDeviceId()
        context.deviceDataStore.edit { preferences ->
            preferences[printAgentModeKey(storeId, currentDeviceId)] = mode
        }
    }

    /**
     * The port falls back to 9100 when missing or not numeric, such as "abc". The two flags are
     * true only for the exact string "true".
     */
    suspend fun loadPrinterConfig(storeId: String): LocalPrinterConfig {
        val currentDeviceId = getOrCreateDeviceId()
        val prefs = context.deviceDataStore.data.first()
        return LocalPrinterConfig(
            mode = prefs[printerKey(storeId, currentDeviceId, "mode")].orEmpty(),
            bluetoothName = prefs[printerKey(storeId, currentDeviceId, "bt_name")].orEmpty(),
            bluetoothAddress = prefs[printerKey(storeId, currentDeviceId, "bt_address")].orEmpty(),
            tcpHost = prefs[printerKey(storeId, currentDeviceId, "tcp_host")].orEmpty(),
            tcpPort = prefs[printerKey(storeId, currentDeviceId, "tcp_port")]?.toIntOrNull() ?: 9100,
            paperSize = prefs[printerKey(storeId, currentDeviceId, "paper_size")] ?: "80mm",
            agentType = prefs[printerKey(storeId, currentDeviceId, "agent_type")] ?: "KITCHEN",
            agentToken = prefs[printerKey(storeId, currentDeviceId, "agent_token")].orEmpty(),
            agentTokenValidated = prefs[printerKey(storeId, currentDeviceId, "agent_token_validated")] == "true",
            testPassed = prefs[printerKey(storeId, currentDeviceId, "test_passed")] == "true"
        )
    }

    /**
     * All fields are written in one edit, so a concurrent read sees either the old set or the new
     * set. The token is trimmed, so " xyz " is stored as "xyz".
     */
    suspend fun savePrinterConfig(storeId: String, config: LocalPrinterConfig) {
        val currentDeviceId = getOrCreateDeviceId()
        context.deviceDataStore.edit { prefs ->
            prefs[printerKey(storeId, currentDeviceId, "mode")] = config.mode
            prefs[printerKey(storeId, currentDeviceId, "bt_name")] = config.bluetoothName
            prefs[printerKey(storeId, currentDeviceId, "bt_address")] = config.bluetoothAddress
            prefs[printerKey(storeId, currentDeviceId, "tcp_host")] = config.tcpHost
            prefs[printerKey(storeId, currentDeviceId, "tcp_port")] = config.tcpPort.toString()
            prefs[printerKey(storeId, currentDeviceId, "paper_size")] = config.paperSize
            prefs[printerKey(storeId, currentDeviceId, "agent_type")] = config.agentType
            prefs[printerKey(storeId, currentDeviceId, "agent_token")] = config.agentToken.trim()
            prefs[printerKey(storeId, currentDeviceId, "agent_token_validated")] = config.agentTokenValidated.toString()
            prefs[printerKey(storeId, currentDeviceId, "test_passed")] = config.testPassed.toString()
        }
    }
}
