/*
 * Shared setup for the app tests. TestBackend provides the single stub backend and starts
 * MainActivity against it, and the two ComposeTestRule extensions wait on stub state and open
 * tabs. launch must run before anything else in a test touches the app, because it starts the
 * stub, initialises Firebase and resets the saved session. Login then goes through the app's own
 * StoreRepository, so the activity starts with a session already stored. All the waits poll while
 * idling the main looper, because under Robolectric main-looper work only runs when a test idles
 * it.
 */
package com.rentatec.loja

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.rentatec.loja.data.ApiClient
import com.rentatec.loja.data.DeviceConfigStore
import com.rentatec.loja.data.SessionStore
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * One stub backend per test JVM (BuildConfig reads the backend setting once), and the start of
 * MainActivity against it, logged out or logged in as the seeded store.
 */
object TestBackend {
    const val EMAIL = "loja@exemplo.com"
    const val PASSWORD = "senha123"
    const val STORE_NAME = "Pizzaria Central"

    /**
     * This is a getter: every read returns StubBackend.shared(), the same backend for the whole
     * JVM.
     */
    val stub: StubBackend get() = StubBackend.shared()

    /**
     * Initialises Firebase as the manifest's provider would, clears the saved session; with login, signs in as the seeded store through the app's own
     * repository. Then starts MainActivity (with the given intent, if any). Use with
     * createEmptyComposeRule().
     */
    fun launch(login: Boolean = true, intent: Intent? = null): ActivityScenario<MainActivity> {
        // Reading the property starts the shared backend before the app reads its backend setting.
        stub
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Robolectric does not run the manifest's FirebaseInitProvider; do its work here.
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
        // Every launch starts from an empty session, so a login from an earlier test never carries
        // over.
        runBlocking { SessionStore(context).clear() }
        if (login) loggedInRepository(context)
        return if (intent != null) ActivityScenario.launch(intent) else ActivityScenario.launch(MainActivity::class.java)
    }

    /** The app's repository over the saved session, signed in as the seeded store. */
    fun loggedInRepository(context: Context): StoreRepository {
        val sessionStore = SessionStore(context)
        // ApiClient reads its token from this same SessionStore, which is the session the launched
        // activity then finds.
        return StoreRepository(ApiClient(sessionStore).service, sessionStore, DeviceConfigStore(context))
            .also { runBlocking { it.login(EMAIL, PASSWORD) } }
    }

    /** Waits without a Compose rule: background work runs on its own, main-looper work runs here. */
    fun awaitMain(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // Checks the condition, then idles the main looper and sleeps 10 ms between tries. Once
        // the deadline passes, check throws IllegalStateException naming what was awaited.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timeout waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}

/** Waits until the stub's state meets [condition], idling the main looper so the app goes on with each reply. */
fun ComposeTestRule.stubUntil(condition: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    // The condition runs under the stub's state lock, so it reads the stub's data consistently
    // with the stub's request threads.
    synchronized(TestBackend.stub.state) { condition() }
}

/** Opens the shell's tab [label]; the login screen shows until the saved session is read, so it waits for the tab first. */
fun ComposeTestRule.openTab(label: String) {
    // Only selectable nodes count, so a screen title with the same text does not satisfy the wait.
    waitUntil(10_000) { onAllNodes(hasText(label) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasText(label) and isSelectable()).performClick()
}
