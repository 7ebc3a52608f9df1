/*
 * Robolectric Compose tests for the hours tab and for the settings, payment, delivery fee and
 * system message screens. Each test changes fields through the UI, saves, waits with
 * rule.stubUntil until the stub records the change, and compares the stored values. Screens are
 * opened from the "Mais" tab, and each test waits for a matcher that proves the data has loaded
 * before it types, so the load cannot overwrite the edits. The screen is 3000 dp tall, so every
 * field fits on screen and the helpers never scroll. Fields and switches that share a label are
 * chosen by their index in screen order.
 */
package com.rentatec.loja

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream

/** The hours tab and the settings, payment, delivery-fee and message screens of "Mais", against the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class MoreScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val stub get() = TestBackend.stub
    private val store get() = stub.store

    @After fun putBackSeed() = stub.reset()

    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    // The switches of one card are siblings, so they are told apart by their place on the screen.
    private fun toggle(index: Int) = rule.onAllNodes(isToggleable())[index].performClick()
    /**
     * Reads the switch's toggle state directly and returns false when there is no switch at that
     * index yet.
     */
    private fun isOff(index: Int) = rule.onAllNodes(isToggleable()).fetchSemanticsNodes().getOrNull(index)
        ?.config?.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.Off
    private fun type(label: String, value: String, index: Int = 0) = rule.onAllNodesWithText(label)[index].performTextReplacement(value)

    private fun openMore(entry: String, loaded: SemanticsMatcher) {
        rule.openTab("Mais")
        click(entry)
        waitFor(loaded)
    }

    @Test
    fun editsMondayAndSaturdayWithBreakThenClosesAndReopensToday() {
        TestBackend.launch().use {
            rule.openTab("Horarios")
            // A time field showing the seed's 23:59 means the hours have loaded.
            waitFor(hasSetTextAction() and hasText("23:59"))
            // Typed a key at a time, as a phone keyboard sends it.
            rule.onAllNodesWithText("Abre")[0].run { performTextClearance(); "0830".forEach { performTextInput("$it") } }
            // Digits are typed without a separator; "1200" must be saved as 12:00.
            type("Inicio pausa", "1200")
            // Five digits are typed, but the saved value is 13:30, so the extra digit must be
            // dropped.
            type("Fim pausa", "13300")
            // The sixth "Fecha" field is Saturday's closing time.
            type("Fecha", "2230", index = 5)
            click("Salvar horarios")
            // Waits on the last field edited, then checks all four values together.
            rule.stubUntil { store.hours.satClose == "22:30" }
            assertEquals(listOf("08:30", "12:00", "13:30", "22:30"), store.hours.run { listOf(monOpen, monBreakStart, monBreakEnd, satClose) })
            // Closing for today sets a date on the stub, and reopening clears it; the buttons swap
            // with each step.
            click("Fechar por hoje")
            rule.stubUntil { store.hours.temporaryClosedOnDate != null }
            waitFor(hasText("Reabrir agora"))
            click("Reabrir agora")
            rule.stubUntil { store.hours.temporaryClosedOnDate == null }
            waitFor(hasText("Fechar por hoje"))
        }
    }

    @Test
    fun renamesStoreSwitchesAutoAcceptAndUploadsPickedLogo() {
        val logo = Uri.parse("content://com.rentatec.loja.test/logo.png")
        val bytes = byteArrayOf(1, 2, 3, 4)
        TestBackend.launch().use { scenario ->
            openMore("Configuracoes", hasSetTextAction() and hasText(TestBackend.STORE_NAME))
            type("Nome da loja", "Pizzaria Nova")
            click("Salvar nome")
            rule.stubUntil { store.me.name == "Pizzaria Nova" }
            waitFor(hasText("Configuracoes salvas com sucesso."))
            // The second switch turns on automatic order acceptance; order tracking must stay on.
            toggle(1)
            click("Salvar pedidos")
            rule.stubUntil { store.me.autoAcceptOrders }
            assertEquals(true, store.me.enableOrderTracking)
            click("Escolher logo")
            // The stream is registered before the picker result is delivered, so the upload reads
            // these bytes.
            scenario.onActivity { activity ->
                shadowOf(activity.contentResolver).registerInputStream(logo, ByteArrayInputStream(bytes))
                val shadow = shadowOf(activity)
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(logo))
            }
            rule.stubUntil { store.me.logoUrl != null }
            assertEquals(true, store.uploads.values.any { it.contentEquals(bytes) })
            waitFor(hasText("Logo enviada"))
        }
    }

    @Test
    fun switchesCardOffAndPixOnAndSaves() {
        // The seed payment settings are kept and changed to have Pix off before launch, under the
        // stub lock.
        val before = store.payment
        synchronized(stub.state) { store.payment = before.copy(acceptPix = false) }
        TestBackend.launch().use {
            openMore("Entrega / Pagamento", hasText("Pix"))
            // The first switch being off shows the Pix setting has loaded.
            rule.waitUntil(10_000) { isOff(0) }
            // Switch 1 turns the card off and switch 0 turns Pix on.
            toggle(1)
            toggle(0)
            click("Salvar pagamento")
            rule.stubUntil { store.payment.acceptPix && !store.payment.acceptCard }
            // Besides the card, nothing differs from the seed, which means Pix is back to its
            // seeded value.
            assertEquals(before.copy(acceptCard = false), store.payment)
            click("Voltar")
            waitFor(hasText("Tokens da loja"))
        }
    }

    @Test
    fun addsAreaWithCommaFeeEditsAnotherAndDeletesOne() {
        TestBackend.launch().use {
            openMore("Taxas de entrega", hasSetTextAction() and hasText("Jardim"))
            type("Novo bairro", "Vila Nova")
            // "7,50" must become 750 cents, and the new area gets sortOrder 2, after the two
            // seeded areas.
            type("Nova taxa (R$)", "7,50")
            click("Adicionar")
            rule.stubUntil { store.deliveryAreas.any { it.name == "Vila Nova" && it.feeCents == 750 && it.sortOrder == 2 } }
            waitFor(hasSetTextAction() and hasText("Vila Nova"))
            rule.onNode(hasSetTextAction() and hasText("Centro")).performTextReplacement("Centro Historico")
            // The first fee field and the first Salvar belong to area-1, the area renamed above.
            type("Taxa (R$)", "6,25")
            rule.onAllNodesWithText("Salvar")[0].performClick()
            rule.stubUntil { store.deliveryAreas.first { it.id == "area-1" }.run { name == "Centro Historico" && feeCents == 625 } }
            waitFor(hasSetTextAction() and hasText("Centro Historico"))
            // The second Remove button deletes area-2; the renamed area and the new one remain, in
            // that order.
            rule.onAllNodesWithText("Remover")[1].performClick()
            rule.stubUntil { store.deliveryAreas.none { it.id == "area-2" } }
            assertEquals(listOf("Centro Historico", "Vila Nova"), store.deliveryAreas.map { it.name })
        }
    }

    @Test
    fun savesTwoEditedMessagesAndTheDefaultForABlankMenuTemplate() {
        val me = store.me
        val bot = store.bot
        TestBackend.launch().use {
            // Both the bot's menu template and the store's message fields must be loaded before
            // editing.
            openMore("Mensagens do sistema", hasSetTextAction() and hasText(bot.menuTemplate!!))
            waitFor(hasSetTextAction() and hasText(me.orderPreparingMessage!!))
            type("Em preparo", "Estamos preparando")
            type("Saiu para entrega", "A caminho!")
            // A cleared menu template is saved as the default text checked below, not as an empty
            // string.
            rule.onNodeWithText("Mensagem do cardapio").performTextClearance()
            click("Salvar mensagens")
            rule.stubUntil { store.bot.menuTemplate != bot.menuTemplate }
            rule.stubUntil { store.me.orderOutForDeliveryMessage == "A caminho!" }
            assertEquals("Estamos preparando", store.me.orderPreparingMessage)
            // Messages that were not edited must keep their seeded values.
            assertEquals(me.orderRejectMessage, store.me.orderRejectMessage)
            assertEquals("Ola!\n\nAqui esta o cardapio da {storeName}:\n{menuUrl}", store.bot.menuTemplate)
            assertEquals(bot.pixTemplate, store.bot.pixTemplate)
        }
    }
}
