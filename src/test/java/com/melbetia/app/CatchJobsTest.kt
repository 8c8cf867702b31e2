/*
 * Jobs 10 and 7 from the start: Catch hears the microphone stand-in's chords, logs, pauses, keys,
 * holds, edits, records and saves a take; without the microphone the permission screen shows; a
 * song page's tuner reads a 440 Hz tone.
 */
package com.melbetia.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.melbetia.app.song.Song
import com.melbetia.app.song.SongRepository
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Launches on a phone-sized screen, so the chord log and the Review controls fit. */
internal fun start(mic: File?) = run {
    RuntimeEnvironment.setQualifiers("h900dp")
    launch(mic = mic)
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CatchJobsTest {
    // A standard test dispatcher runs the screens' flow collectors on the test thread, not on the
    // capture threads that update the flows.
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** The chord log's chords, newest first (its rows are clickable, the chroma labels aren't). */
    private fun log() = compose.onAllNodes(hasClickAction() and hasText(":", substring = true)).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text][1].text }

    private fun waitLogged(chord: String) = compose.waitUntil(20_000) { chord in log() }

    @Test
    fun catchHearsLogsRecordsAndSaves() {
        start(wavOfChords("G", "C", "D", "G")).use {
            compose.onNode(hasText("Catch") and isSelectable()).performClick()
            compose.waitForText("hearing G")
            waitLogged("G")
            click("Record")
            compose.waitForText("Recording 0:01")
            click("Pause")
            compose.waitForText("Resume")
            // Paused, nothing is heard: D would be logged by now if capture went on.
            Thread.sleep(3_000)
            assertFalse("D" in log())
            click("Resume")
            waitLogged("D")
            compose.onNode(hasClickAction() and hasText("C")).performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement("Am")
            click("Change")
            click("Set key")
            click("F#m")
            compose.waitForText("Key: F#m (set by hand)")
            click("Set key")
            click("Auto")
            compose.waitForText("(auto)")
            repeat(2) { click("-") }
            compose.waitForText("Hold frames: 2")
            repeat(7) { click("+") }
            compose.waitForText("Hold frames: 8")
            // The last G is logged after the edit, and the edit stays.
            compose.waitUntil(20_000) { log().size == 4 }
            assertEquals(listOf("G", "D", "Am", "G"), log())
            click("Save take")
            compose.waitForText("Review")
            compose.onNodeWithText("Am").assertExists()
            click("Exit")
            click("New song")
            compose.waitForText("Play something")
            assertEquals(emptyList<String>(), log())
        }
    }

    @Test
    fun refusedMicrophoneShowsPermissionScreen() {
        start(null).use {
            compose.onNode(hasText("Catch") and isSelectable()).performClick()
            compose.onNodeWithText("Microphone needed").assertExists()
            compose.onNodeWithText("Allow microphone").assertExists()
        }
    }

    @Test
    fun tunerReadsA4() {
        SongRepository(app).save(listOf(Song("t1", "Tuning song")))
        start(wavOfTone(440.0)).use {
            click("Tuning song")
            click("Off")
            compose.waitForText("A4", substring = false)
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasText("¢", substring = true)).fetchSemanticsNodes()
                    .any { it.config[SemanticsProperties.Text][0].text.matches(Regex("[+-]?[0-2]¢")) }
            }
        }
    }
}
