/*
 * Exercises the app shell end to end on Robolectric: logging in and remembering the login,
 * registering a store, moving between tabs with the back button, and opening the orders tab from
 * an intent. Each test starts MainActivity through TestBackend.launch and finds nodes by their
 * visible text with helpers that scroll before acting. Where the screen cannot prove a result, the
 * test reads the stub backend's state or the activity's OrdersViewModel.
 */
package com.rentatec.loja

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.rentatec.loja.data.SessionStore
import com.rentatec.loja.ui.OrdersViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Polls for up to 10 seconds for any node with this text. It never asserts.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Finds the field by its label text, scrolls it into view and replaces its whole content, so
     * earlier input never remains.
     */
    private fun type(field: String, value: String) = rule.onNodeWithText(field).performScrollTo().performTextReplacement(value)

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun logIn(email: String, password: String) {
        type("E-mail ou telefone", email)
        type("Senha", password)
        click("Entrar")
    }

    /**
     * Tabs are the selectable nodes with the label, which tells them apart from a title or button
     * with the same text.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable())

    @Test
    fun logInShowsServerErrorReachesShellAndRemembersLogin() {
        // Clears any remembered login so that the second launch can only show the one made here.
        runBlocking { SessionStore(ApplicationProvider.getApplicationContext<Context>()).clearSavedLogin() }
        TestBackend.launch(login = false).use {
            waitForText("Entrar na loja")
            // A wrong password comes first so the server's refusal shows. The same form is then
            // reused for the right login.
            logIn(TestBackend.EMAIL, "errada")
            waitForText("E-mail/telefone ou senha invalidos.")
            logIn(TestBackend.EMAIL, TestBackend.PASSWORD)
            waitForText(TestBackend.STORE_NAME)
            tab("Inicio").assertIsSelected()
        }
        // launch clears the session but not the saved login, so this start is logged out yet still
        // shows the remembered e-mail.
        TestBackend.launch(login = false).use {
            waitForText("Entrar na loja")
            // The saved login is read after the screen's first frame.
            waitForText(TestBackend.EMAIL)
            rule.onNodeWithText(TestBackend.EMAIL).assertExists()
        }
    }

    @Test
    fun registersStoreWithAddressFromCepAndLogsIn() {
        TestBackend.launch(login = false).use {
            waitForText("Cadastrar restaurante")
            click("Cadastrar restaurante")
            type("Nome do restaurante", "Cantina Nova")
            type("E-mail", "cantina@exemplo.com")
            type("Senha", "segredo1")
            // Typing the postal code triggers a lookup that fills in the street. The test waits
            // for that before typing the number.
            type("CEP", "01310-100")
            waitForText("Avenida Paulista")
            type("Numero", "1000")
            click("Cadastrar")
            waitForText("Restaurante criado. Entre com seu e-mail e senha.")
            // The stub keeps the registration request for the new store. The address fields it
            // received must be the looked-up ones plus the typed number.
            val request = TestBackend.stub.state.stores.single { it.email == "cantina@exemplo.com" }.registration!!
            assertEquals(listOf("Avenida Paulista", "Bela Vista", "Sao Paulo", "SP", "1000"),
                listOf(request.addressStreet, request.addressDistrict, request.addressCity, request.addressState, request.addressNumber))
            // Only the password is typed after registering, because the login form already holds
            // the new e-mail.
            type("Senha", "segredo1")
            click("Entrar")
            waitForText("Cantina Nova")
        }
    }

    @Test
    fun tabsGoBackThroughHistoryAndAskBeforeExit() {
        TestBackend.launch().use { scenario ->
            waitForText("Inicio")
            // Opens each tab in turn, building a history of four tabs that starts at Inicio.
            listOf("Pedidos", "Cardapio", "Mais").forEach { tab(it).performClick() }
            tab("Mais").assertIsSelected()
            // Goes through the activity's back dispatcher, as the system back button would.
            val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
            rule.onNodeWithText("Configuracoes").performClick()
            waitForText("Voltar")
            // Back first closes the settings screen and leaves the Mais tab selected.
            back()
            rule.onAllNodesWithText("Voltar").assertCountEquals(0)
            tab("Mais").assertIsSelected()
            // Each further back press walks the tab history in reverse order.
            listOf("Cardapio", "Pedidos", "Inicio").forEach { back(); tab(it).assertIsSelected() }
            // On the first tab, with no history left, back asks before leaving. Cancelar keeps the
            // app open, and Sair finishes the activity.
            back()
            waitForText("Sair do app?")
            rule.onNodeWithText("Cancelar").performClick()
            rule.onAllNodesWithText("Sair do app?").assertCountEquals(0)
            back()
            rule.onNodeWithText("Sair").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun openOrdersIntentOpensOrdersTabOnItsStatus() {
        // MainActivity handles this action and extra by opening the orders tab on the given status
        // filter.
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(MainActivity.ACTION_OPEN_ORDERS)
            .putExtra(MainActivity.EXTRA_OPEN_ORDER_TAB, "ACCEPTED")
        TestBackend.launch(intent = intent).use { scenario ->
            waitForText("Pedidos")
            tab("Pedidos").assertIsSelected()
            // The status filter is read from the activity's own OrdersViewModel.
            scenario.onActivity { assertEquals("ACCEPTED", ViewModelProvider(it)[OrdersViewModel::class.java].status.value) }
        }
    }
}
