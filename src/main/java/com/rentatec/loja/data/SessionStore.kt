/*
 * Keeps the logged-in store's session and a device-level login hint in two Preferences DataStores,
 * and exposes each as a Flow that emits again after every edit. save merges the non-null fields
 * into the session. clear wipes the session and resets local order-notification history. The saved
 * login lives in the device store, so it survives logout.
 */
package com.rentatec.loja.data

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.rentatec.loja.push.OrderNotificationHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// The session is wiped on logout; the device store keeps the device id, the saved login and the printer setup.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "rentatec_session")
val Context.deviceDataStore: DataStore<Preferences> by preferencesDataStore(name = "rentatec_device")

class SessionStore(private val context: Context) {

    // Keys that are absent map to null fields, so after clear every field of the emitted state is
    // null.
    val state: Flow<SessionState> = context.dataStore.data.map { prefs ->
        SessionState(
            token = prefs[tokenKey],
            storeId = prefs[storeIdKey],
            storeName = prefs[storeNameKey],
            storeSlug = prefs[storeSlugKey],
        )
    }

    // A missing key becomes an empty string, so collectors see "" rather than null when no login
    // is saved.
    val savedLogin: Flow<SavedLoginState> = context.deviceDataStore.data.map { prefs ->
        SavedLoginState(
            emailOrPhone = prefs[savedLoginKey].orEmpty(),
        )
    }

    // Null fields are skipped rather than removed, so saving a state with only a token keeps the
    // stored store id, name and slug; only clear removes them.
    suspend fun save(session: SessionState) {
        context.dataStore.edit { prefs ->
            session.token?.let { prefs[tokenKey] = it }
            session.storeId?.let { prefs[storeIdKey] = it }
            session.storeName?.let { prefs[storeNameKey] = it }
            session.storeSlug?.let { prefs[storeSlugKey] = it }
        }
    }

    // The session is wiped before the notification history is reset. The device store is not
    // touched, so the saved login and device settings remain.
    suspend fun clear() {
        context.dataStore.edit { prefs -> prefs.clear() }
        OrderNotificationHelper.clearNotificationHistory(context.applicationContext, reason = "logout")
        Log.i("SessionStore", "sessao local limpa; notificacoes locais resetadas")
    }

    suspend fun saveLoginEmailOrPhone(value: String) {
        context.deviceDataStore.edit { prefs -> prefs[savedLoginKey] = value.trim() }
    }

    suspend fun clearSavedLogin() {
        context.deviceDataStore.edit { prefs -> prefs.remove(savedLoginKey) }
    }

    // The map lambdas above read these keys only when a flow is collected, after construction, so
    // declaring them last works.
    private val tokenKey = stringPreferencesKey("token")
    private val storeIdKey = stringPreferencesKey("store_id")
    private val storeNameKey = stringPreferencesKey("store_name")
    private val storeSlugKey = stringPreferencesKey("store_slug")
    private val savedLoginKey = stringPreferencesKey("saved_login_email_or_phone")
}
