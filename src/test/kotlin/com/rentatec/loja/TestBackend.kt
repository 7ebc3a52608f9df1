package com.rentatec.loja

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.rentatec.loja.data.ApiClient
import com.rentatec.loja.data.DeviceConfigStore
import com.rentatec.loja.data.SessionStore
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.stubs.StubBackend
import kotlinx.coroutines.runBlocking

/**
 * One stub backend per test JVM (BuildConfig reads the backend setting once), and the start of
 * MainActivity against it, logged out or logged in as the seeded store.
 */
object TestBackend {
    const val EMAIL = "loja@exemplo.com"
    const val PASSWORD = "senha123"
    const val STORE_NAME = "Pizzaria Central"

    val stub: StubBackend get() = StubBackend.shared()

    /**
     * Initialises Firebase as the manifest's provider would, clears the saved session; with login, signs in as the seeded store through the app's own
     * repository. Then starts MainActivity (with the given intent, if any). Use with
     * createEmptyComposeRule().
     */
    fun launch(login: Boolean = true, intent: Intent? = null): ActivityScenario<MainActivity> {
        stub
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Robolectric does not run the manifest's FirebaseInitProvider; do its work here.
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
        val sessionStore = SessionStore(context)
        runBlocking {
            sessionStore.clear()
            if (login) StoreRepository(ApiClient(sessionStore).service, sessionStore, DeviceConfigStore(context)).login(EMAIL, PASSWORD)
        }
        return if (intent != null) ActivityScenario.launch(intent) else ActivityScenario.launch(MainActivity::class.java)
    }
}
