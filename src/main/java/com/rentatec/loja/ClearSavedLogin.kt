/*
 * Suspends while the given SessionStore clears its saved login.
 */
package com.rentatec.loja

import com.rentatec.loja.data.SessionStore

internal suspend fun clearSavedLogin(store: SessionStore) {
    store.clearSavedLogin()
}
