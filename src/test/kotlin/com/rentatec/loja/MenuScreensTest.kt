/*
 * Robolectric Compose tests for the menu tab that create, edit, reorder, switch off and delete
 * categories, products and option items, and clone option groups. Each action goes through the UI,
 * and the result is checked in TestBackend.stub.store through until. until waits for Compose to go
 * idle and then reads the stub under its state lock. inDialog limits matches to dialogs, so a
 * dialog's field is not confused with the same text on the page behind it. rowButton picks a row's
 * controls by position, and scrolls the lazy list first so the row is composed at all.
 */
package com.rentatec.loja

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.rentatec.loja.stubs.StubBackend
import java.io.ByteArrayInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The menu tab against the stub: categories, products (with image), option groups and cloning. */
@RunWith(RobolectricTestRunner::class)
class MenuScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so each access reads the stub's current store.
     */
    private val store get() = TestBackend.stub.store

    @After fun putBackSeed() = TestBackend.stub.reset()

    /**
     * The predicate runs with the stub as receiver, under the same lock the tests use when they
     * change its state.
     */
    private fun until(what: StubBackend.() -> Boolean) =
        rule.waitUntil(10_000) { rule.waitForIdle(); synchronized(TestBackend.stub.state) { TestBackend.stub.what() } }

    private fun text(text: String) = rule.onNodeWithText(text)
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun openMenu(tab: String, shown: String) {
        rule.openTab("Cardapio")
        text(tab).performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(shown)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Lazy lists compose only the items near the viewport, so the list is scrolled to the match
     * before any search, retrying until the item exists.
     */
    private fun scrollTo(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(matcher) }.isSuccess }

    /** Buttons (up, down, edit / options, edit, and the switch) of the card or row showing [name]. */
    private fun rowButton(name: String, i: Int): SemanticsNodeInteraction {
        scrollTo(hasText(name))
        // Matches clickable nodes whose parent contains the name or that sit beside the name text;
        // the index picks one of them in the order given above.
        return rule.onAllNodes(hasClickAction() and (hasParent(hasText(name, substring = true)) or hasAnySibling(hasText(name))))[i]
    }

    @Test fun categoryIsCreatedRenamedMovedAndSwitchedOff() = TestBackend.launch().use {
        openMenu("Categorias", "Pizzas")
        text("Nova categoria").performClick()
        inDialog("Nome da categoria").performTextInput("Lanches")
        inDialog("Salvar").performClick()
        until { store.categories.any { it.name == "Lanches" } }
        // Index 2 opens the category's edit dialog.
        rowButton("Lanches", 2).performClick()
        inDialog("Nome da categoria").performTextReplacement("Lanches Artesanais")
        inDialog("Salvar").performClick()
        until { store.categories.any { it.name == "Lanches Artesanais" } }
        // A lambda, so the order is read again from the stub at each call.
        val order = { store.categories.sortedBy { it.sortOrder }.map { it.name } }
        val before = order().indexOf("Lanches Artesanais")
        // Index 0 moves the category up, so its position must fall by one.
        rowButton("Lanches Artesanais", 0).performClick()
        until { order().indexOf("Lanches Artesanais") == before - 1 }
        rowButton("Lanches Artesanais", 2).performClick()
        // Deleting a category that is still active is refused with a message in the dialog.
        inDialog("Apagar").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Desative a categoria antes de apagar.") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        inDialog("Cancelar").performClick()
        // Index 3 is the switch, which turns the category off; after that, deletion succeeds.
        rowButton("Lanches Artesanais", 3).performClick()
        until { store.categories.single { it.name == "Lanches Artesanais" }.active.not() }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Inativa") and hasAnySibling(hasText("Lanches Artesanais"))).fetchSemanticsNodes().isNotEmpty() }
        rowButton("Lanches Artesanais", 2).performClick()
        inDialog("Apagar").performClick()
        until { store.categories.none { it.name == "Lanches Artesanais" } }
    }

    @Test fun productIsCreatedWithImageEditedSwitchedOffAndDeleted() = TestBackend.launch().use { scenario ->
        val image = Uri.parse("content://com.rentatec.loja.test/burger.png")
        val bytes = byteArrayOf(1, 2, 3, 4)
        // Makes the content resolver return these four bytes when the picked image URI is read.
        scenario.onActivity { shadowOf(it.contentResolver).registerInputStream(image, ByteArrayInputStream(bytes)) }
        openMenu("Produtos", "Pizza Margherita")
        text("Novo produto").performClick()
        inDialog("Nome").performTextInput("X-Burger")
        // The category field shows "Pizzas" by default; picking "Sobremesas" must save the
        // category id cat-3.
        inDialog("Pizzas").performClick()
        text("Sobremesas").performClick()
        // Comma decimals: "12,50" must become 12.5, checked as 1250 cents, and "9,90" must become
        // 990 promo cents.
        inDialog("Preco").performTextInput("12,50")
        inDialog("Preco promocional").performTextInput("9,90")
        rule.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[1].performScrollTo().performClick()
        inDialog("Escolher imagem").performScrollTo().performClick()
        // Answers the image picker request with RESULT_OK and the registered URI.
        scenario.onActivity {
            val request = shadowOf(it).peekNextStartedActivityForResult()
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(image))
        }
        inDialog("Imagem escolhida").assertExists()
        inDialog("Salvar").performClick()
        // Waiting for an imageUrl means the image upload finished before the product was saved.
        until { store.products.any { it.name == "X-Burger" && it.imageUrl != null } }
        val created = store.products.single { it.name == "X-Burger" }
        assertEquals("cat-3", created.categoryId)
        assertEquals(1250L, Math.round(created.price * 100))
        assertEquals(990, created.promoPriceCents)
        assertTrue(store.uploads.values.any { it.contentEquals(bytes) })

        scrollTo(hasText("X-Burger"))
        // The unmerged tree lets the click land on the name text itself, which opens the edit
        // dialog.
        rule.onNodeWithText("X-Burger", useUnmergedTree = true).performClick()
        inDialog("Nome").performTextReplacement("X-Burger Duplo")
        inDialog("Preco").performTextReplacement("19,99")
        inDialog("Salvar").performClick()
        until { store.products.any { it.name == "X-Burger Duplo" && it.price == 19.99 } }
        // Waits until the list shows the new price, so the row has been recomposed before its
        // switch is used.
        scrollTo(hasText(money(1999), substring = true))
        // For this product row, index 2 switches the product off, as the wait below confirms.
        rowButton("X-Burger Duplo", 2).performClick()
        until { !store.products.single { it.id == created.id }.active }
        rule.onNodeWithText("X-Burger Duplo", useUnmergedTree = true).performClick()
        inDialog("Apagar").performClick()
        until { store.products.none { it.id == created.id } }
    }

    @Test fun optionGroupGetsItemsMovedDeletedAndClonedGroups(): Unit = TestBackend.launch().use {
        openMenu("Produtos", "Pizza Margherita")
        // Index 0 on this product's row opens its option groups; the product is prod-2 on the
        // stub.
        rowButton("Pizza Calabresa", 0).performClick()
        text("Nome do grupo").performTextInput("Adicionais")
        text("Adicionar grupo").performScrollTo().performClick()
        val groups = { store.optionGroups.filter { it.productId == "prod-2" } }
        until { groups().any { it.name == "Adicionais" } }
        for (name in listOf("Bacon", "Queijo")) {
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Novo item")).fetchSemanticsNodes().isNotEmpty() }
            text("Novo item").performTextInput(name)
            // Each new item has its own price field, and the last one is the field for the item
            // being added. "3,00" becomes 300 cents.
            rule.onAllNodes(hasText("Preco adicional")).onLast().performTextInput("3,00")
            text("Adicionar item").performScrollTo().performClick()
            until { groups().single().items.any { it.name == name } }
            rule.waitUntil(10_000) { rule.onAllNodes(hasText(name)).fetchSemanticsNodes().isNotEmpty() }
        }
        val items = { groups().single().items.sortedBy { it.sortOrder }.map { it.name } }
        assertEquals(listOf("Bacon", "Queijo"), items())
        assertEquals(300, groups().single().items.first().priceDeltaCents)
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Descer item")).fetchSemanticsNodes().size == 2 }
        // Moving the first item down swaps the two items: Bacon, Queijo becomes Queijo, Bacon.
        rule.onAllNodes(hasContentDescription("Descer item"))[0].performScrollTo().performClick()
        until { items() == listOf("Queijo", "Bacon") }
        // Waits until the screen shows the new order, so the delete below removes Queijo and not
        // Bacon.
        rule.waitUntil(10_000) { runCatching { rule.onAllNodes(hasText("Nome do item"))[0].assert(hasText("Queijo")) }.isSuccess }
        rule.onAllNodes(hasText("Apagar item"))[0].performScrollTo().performClick()
        until { items() == listOf("Bacon") }

        // Cloning adds Pizza Margherita's groups to the current ones. The existing Adicionais
        // group must remain alongside Tamanho and Borda.
        scrollTo(hasText("Clonar opcionais") and hasClickAction())
        text("Produto de origem").performScrollTo().performClick()
        text("Pizza Margherita").performClick()
        text("Modo").performScrollTo().performClick()
        text("Adicionar aos atuais").performClick()
        rule.onNode(hasText("Clonar opcionais") and hasClickAction()).performScrollTo().performClick()
        until { groups().map { it.name }.containsAll(listOf("Adicionais", "Tamanho", "Borda")) }
    }
}
