/*
 * Jobs 5, 6 and 8 through MainActivity: sharing into the app, viewing a song, and sets.
 */
package com.melbetia.app

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import com.melbetia.app.song.SongRepository
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun node(text: String, i: Int = 0) = compose.onAllNodesWithText(text)[i]
    private fun click(text: String, i: Int = 0) = node(text, i).performClick()
    private fun gone(text: String) = compose.onNodeWithText(text).assertDoesNotExist()

    private fun share(text: String) = Intent(app, MainActivity::class.java)
        .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    private fun connect(key: String) = Intent(Intent.ACTION_VIEW, Uri.parse("melbetia://connect?key=$key"))

    /** Whether the compose view (LocalView) holds the screen on. */
    private fun ActivityScenario<MainActivity>.screenOn(): Boolean {
        var on = false
        onActivity { on = (it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0).keepScreenOn }
        return on
    }

    private fun addSong(title: String, body: String) {
        click("Add song")
        compose.onNodeWithText("Title").performTextInput(title)
        compose.onNodeWithText("Chord sheet").performTextInput(body)
        click("Save")
    }

    /** The font size, in sp, that [text] is drawn at. */
    private fun sp(text: String): Float {
        val r = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(r) }
        return r[0].layoutInput.style.fontSize.value
    }

    @Test
    fun sharesOpenTheEditorAndConnectKeysAsk() = LibraryServer().use { srv ->
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/song") { x ->
                val b = "<html><title>Shared Song - The Band</title><body><pre>G\nHello world</pre></body></html>".toByteArray()
                x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) }
            }
            start()
        }
        val url = "http://127.0.0.1:${page.address.port}/song"
        prepare(srv.url)
        // A controller delivers later intents as Android does to a singleTop activity (onNewIntent).
        val c = Robolectric.buildActivity(MainActivity::class.java, share("Try this $url")).setup()
        for (round in 0..1) {
            compose.onNode(hasText("Link") and hasText(url)).assertExists()
            compose.waitForText("Imported. Check it over")
            compose.onNode(hasText("Title") and hasText("Shared Song")).assertExists()
            click("Cancel")
            if (round == 0) c.newIntent(share(url))
        }
        c.newIntent(share("C     G\nHello there my friend\nGoodbye for now"))
        compose.onNode(hasText("Chord sheet") and hasText("Goodbye for now", substring = true)).assertExists()
        click("Cancel")
        // The same while a saved song is being edited: a new song takes it, the saved one is kept.
        addSong("Saved", "D\nKept as it was")
        click("Saved")
        click("Edit")
        c.newIntent(share("Am    F\nLine one\nLine two\nLine three\nLine four"))
        node("New song").assertExists()
        gone("Kept as it was")
        compose.onNode(hasText("Chord sheet") and hasText("Line four", substring = true)).assertExists()
        click("Cancel")
        assertEquals("D\nKept as it was", SongRepository(app).load().single { it.title == "Saved" }.body)
        click("Add song")
        gone("Line four")
        click("Cancel")

        val key = (URL("${srv.url}/register").openConnection() as HttpURLConnection)
            .run { requestMethod = "POST"; JSONObject(inputStream.reader().readText()).getString("key") }
        c.newIntent(connect(key))
        compose.onNodeWithText("Use this access key?").assertExists()
        click("Cancel")
        gone("Use this access key?")
        c.newIntent(connect("bad!key"))
        gone("Use this access key?")
        c.newIntent(connect(key))
        click("Use key")
        compose.waitForText("Library connected")
        compose.onNodeWithText("Synced:", substring = true).assertExists()
        click("OK")
        gone("Library connected")
        page.stop(0)
    }

    @Test
    fun viewsASongInAnyKey() {
        val s = launch()
        addSong("Alpha", "Am\nHello world, this is the long first line")
        click("Alpha")
        click("−")
        node("-1").assertExists()
        assertEquals(true, s.screenOn())
        repeat(3) { click("+") }
        node("+2").assertExists()
        node("Bm").assertExists()
        gone("Am")
        click("Save Key")
        node("as written").assertExists()
        click("← Back")
        node("Add song").assertExists()
        assertEquals(false, s.screenOn())
        click("Alpha")
        node("Bm").assertExists()
        assertEquals("Bm\nHello world, this is the long first line", SongRepository(app).load().single().body)

        val fit = sp("Bm")
        click("−", 1)
        assertEquals(fit - 1, sp("Bm"), 0.01f)
        repeat(2) { click("+", 1) }
        assertEquals(fit + 1, sp("Bm"), 0.01f)
        click("Fit")
        assertEquals(fit, sp("Bm"), 0.01f)
        // Scrolling asks for every frame, so Compose never idles: step the clock by hand.
        click("▶")
        compose.mainClock.autoAdvance = false
        compose.waitForIdle()
        compose.mainClock.advanceTimeByFrame()
        click("Stop")
        compose.mainClock.autoAdvance = true
        node("▶").assertExists()

        // A drag of the song stops auto-scroll only while the finger is down.
        click("← Back")
        addSong("Long", (1..60).joinToString("\n") { "line $it" })
        click("Long")
        repeat(5) { click("+", 1) }
        click("▶")
        compose.mainClock.autoAdvance = false
        val sheet = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        val at = { sheet.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value() }
        compose.mainClock.advanceTimeBy(1_000)
        sheet.performTouchInput { swipeDown() }
        compose.mainClock.advanceTimeBy(1_000)
        val dragged = at()
        compose.mainClock.advanceTimeBy(1_000)
        assertTrue("$dragged", at() > dragged)
        click("Stop")
        compose.mainClock.autoAdvance = true
    }

    @Test
    fun buildsEditsAndPerformsASet() {
        launch()
        addSong("Alpha", "Am\nHello")
        addSong("Beta", "C\nWorld")
        compose.onNode(hasText("Sets") and isSelectable()).performClick()
        click("New set")
        compose.onNodeWithText("Name").performTextInput("Gig")
        click("Create")
        compose.onNodeWithText("Set name").performTextReplacement("Friday")
        click("Add songs")
        click("Alpha")
        click("Beta")
        click("Add (2)")
        node("1. Alpha").assertExists()
        click("Up", 1)
        node("1. Beta").assertExists()
        node("2. Alpha").assertExists()
        click("Down", 0)
        node("1. Alpha").assertExists()
        repeat(2) { click("+", 0) }

        click("Perform")
        node("+2").assertExists()
        node("Bm").assertExists()
        node("1 / 2").assertExists()
        click("Next: Beta")
        node("2 / 2").assertExists()
        node("as written").assertExists()
        click("+")
        click("Previous")
        node("+2").assertExists()
        click("Next: Beta")
        node("+1").assertExists()
        node("C#").assertExists()

        click("← Back")
        click("Remove", 1)
        gone("2. Beta")
        click("Sets")
        node("Friday").assertExists()
        node("1 song").assertExists()
        click("Friday")
        click("Delete set")
        click("Delete")
        gone("Friday")
    }
}
