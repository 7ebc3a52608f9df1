/*
 * Calls StoreRepository directly over Retrofit against the shared stub backend, with no activity.
 * The tests check that the token from login is sent on later calls, that a server refusal reaches
 * the user as the server's own message, and that the postal code lookup reports unknown codes. The
 * repository and the SessionStore share one session, so clearing the store affects the very next
 * request.
 */
package com.rentatec.loja.data

import androidx.test.core.app.ApplicationProvider
import com.rentatec.loja.stubs.StubBackend
import com.rentatec.loja.ui.friendlyMessage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class StoreRepositoryTest {
    private val stub = StubBackend.shared()
    private val sessionStore = SessionStore(ApplicationProvider.getApplicationContext())
    private val repo = StoreRepository(ApiClient(sessionStore).service, sessionStore)

    @Test
    fun loginTokenRidesOnNextCallAndClearedSessionGets401() = runBlocking {
        // Logs in with a phone number rather than an e-mail. The stub must then map the saved
        // token to the seeded store.
        repo.login("11 99999-0000", "senha123")
        val token = sessionStore.state.first().token!!
        assertEquals(stub.store.id, stub.state.sessions[token])
        assertEquals(stub.store.categories.size, repo.categories().size)

        sessionStore.clear()
        assertNull(sessionStore.state.first().token)
        // With the token gone, the stub answers 401, which Retrofit throws as an HttpException.
        val refused = runCatching { repo.categories() }.exceptionOrNull()
        assertEquals(401, (refused as HttpException).code())
    }

    @Test
    fun serverRefusalReachesUserAsItsMessage() = runBlocking {
        repo.login("loja@exemplo.com", "senha123")
        // The seed's category has products, so the stub refuses the delete. friendlyMessage
        // returns the server's message instead of the fallback, and the category is still there
        // afterwards.
        val error = runCatching { repo.deleteCategory("cat-1") }.exceptionOrNull()!!
        assertEquals(
            "Nao e possivel apagar esta categoria porque existem produtos vinculados.",
            error.friendlyMessage("Nao foi possivel apagar a categoria."),
        )
        assertTrue(repo.categories().any { it.id == "cat-1" })
    }

    @Test
    fun unknownCepIsReported() = runBlocking {
        assertEquals("SP", repo.lookupCep("01310-100").uf)
        // An unknown code comes back as a reply with erro set, not as an exception.
        assertEquals(true, repo.lookupCep("99999-999").erro)
    }
}
