/*
 * Launches the app logged out and waits for the login screen, then logs in with TestBackend's
 * credentials and waits for the shell. At each stop, show prints the texts collected by texts()
 * and draws the window into a PNG under target/start. Native graphics mode makes the drawn bitmap
 * hold real pixels.
 */
package com.rentatec.loja

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): the stub backend on a loopback port, then the app through its
 * manifest in Robolectric. Prints the texts on the screen and saves a PNG of it, first the login
 * screen, then the main shell after logging in with the seeded store's credentials.
 * Not a test of its own: surefire runs it only when asked for with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        println("Stub backend: ${TestBackend.stub.baseUrl}")
        TestBackend.launch(login = false).use { scenario ->
            rule.waitUntil(20_000) { "Entrar na loja" in texts() }
            show(scenario, "login")
            rule.onNodeWithText("E-mail ou telefone").performTextReplacement(TestBackend.EMAIL)
            rule.onNodeWithText("Senha").performTextReplacement(TestBackend.PASSWORD)
            rule.onNodeWithText("Entrar").performClick()
            rule.waitUntil(20_000) { TestBackend.STORE_NAME in texts() && "Inicio" in texts() }
            // A fixed pause and an idle wait give content that loads after the shell appears time
            // to draw before the capture.
            Thread.sleep(1_500)
            rule.waitForIdle()
            show(scenario, "main-shell")
        }
    }

    /**
     * Covers every node of the unmerged tree, so texts inside merged buttons are listed one by
     * one. Both plain and editable text count, and blank strings are dropped.
     */
    private fun texts(): List<String> =
        rule.onAllNodes(SemanticsMatcher("has text") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }.filter { it.isNotBlank() }

    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        println("=== Screen: $name")
        texts().forEach { println("  $it") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's current size, so the whole window is captured.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and mkdirs creates target/start on
            // first use.
            val out = File("target/start/$name.png")
            out.parentFile?.mkdirs()
            // PNG is lossless, so the quality value of 100 has no effect.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("=== Screenshot: ${out.absolutePath}")
        }
    }
}
