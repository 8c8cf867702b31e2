/*
 * Job 11 from the start: a caught and recorded take is reviewed, edited and saved, shows in
 * Recordings, plays, exports, is continued (the recordings joined with the gap between them),
 * refuses a blank name and is deleted; a take continued again before its save is kept. Then the
 * rules under it: AudioStore.join's length and gap, and a join that fails keeps the old recording
 * and says so.
 */
package com.melbetia.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.melbetia.app.audio.AacRecorder
import com.melbetia.app.audio.AudioStore
import com.melbetia.app.lyrics.AudioDecoder
import com.melbetia.app.tune.TuneRepository
import com.melbetia.stubs.WavMicrophone
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ReviewJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun type(field: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(field, substring = true)).performTextReplacement(text)
    private fun logged(chord: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasClickAction() and hasText(chord)).fetchSemanticsNodes().isNotEmpty() }

    /** Catches G, C, D with Record on, then Save take. */
    private fun catchTake() = start(wavOfChords("G", "C", "D", seconds = 1.5)).also {
        compose.onNode(hasText("Catch") and isSelectable()).performClick()
        click("Record")
        logged("D")
        click("Save take")
    }

    /** Continue on the open tune, record A and E, then Save take; gives the ms from Continue to Record. */
    private fun continueWithMore(): Long {
        WavMicrophone.play(wavOfChords("A", "E", seconds = 1.5))
        val start = System.currentTimeMillis()
        click("Continue")
        logged("A")
        click("Record")
        val wait = System.currentTimeMillis() - start
        logged("E")
        compose.waitForText("Recording 0:01")
        click("Save take")
        return wait
    }

    @Test
    fun reviewSaveContinueDelete() = catchTake().use { scenario ->
        type("Name", "Take one")
        click("C")
        click("Split here")
        click("D")
        type("Chord", "Em")
        click("Replace")
        type("Play order", "A B Z")
        click("Save")
        compose.waitForText("No part named Z")
        type("Play order", "A B")
        click("Save")
        val tune = TuneRepository(app).load().single()
        assertEquals(listOf(listOf("G"), listOf("C", "Em")), tune.parts.map { p -> p.chords.map { it.name } })
        val file = AudioStore.forTune(app, tune.id)
        val before = AudioDecoder.durationMs(file)
        click("Take one")
        click("Play")
        compose.waitForText("Stop")
        click("Export to Music")
        compose.waitForText("Saved to Music/Melbetia as Take one.m4a")

        val wait = continueWithMore()
        lateinit var vm: CatcherViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[CatcherViewModel::class.java] }
        compose.waitUntil(10_000) { vm.edit.value?.audioBusy == false }
        val take = vm.state.value.recMs
        click("Save")
        // Old recording, the silence from its end to Record, then the new take.
        val gap = AudioDecoder.durationMs(file) - before - take
        assertTrue("gap $gap, waited $wait", take > 1000 && gap in 100..wait + 1000)

        click("Take one")
        type("Name", " ")
        click("Save")
        compose.waitForText("Give the tune a name")
        // Below the screen's end after two takes: its click action, not a touch.
        compose.onNodeWithText("Delete").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("No saved tunes yet")
        assertFalse(file.exists())
    }

    @Test
    fun aTakeContinuedAgainBeforeTheSaveIsKept() = start(wavOfChords("G", "C", "D", seconds = 1.5)).use {
        compose.onNode(hasText("Catch") and isSelectable()).performClick()
        logged("D")
        click("Save take")
        type("Name", "Bare")
        click("Save")
        click("Bare")
        continueWithMore()
        WavMicrophone.play(wavOfChords("F", seconds = 1.5))
        click("Continue")
        logged("F")
        click("Save take")
        click("Save")
        val tune = TuneRepository(app).load().single()
        assertEquals(AudioStore.forTune(app, tune.id).name, tune.audio)
        assertTrue(AudioDecoder.durationMs(AudioStore.forTune(app, tune.id)) > 1000)
    }

    @Test
    fun joinLengthAndGapAndAFailedJoin() {
        val (a, b, out) = listOf("a", "b", "out").map { File(app.filesDir, it) }
        for ((f, n) in listOf(a to 44100, b to 22050)) AacRecorder(f, 44100).apply { write(FloatArray(n) { 0.5f }, 0, n); finish() }
        AudioStore.join(a, 250, b, out)
        assertEquals(1750L, AudioDecoder.durationMs(out))
        val s = AudioDecoder.decodeMono(out).samples
        assertTrue(s[44099] > 0.4f && s[44100] == 0f && s[55124] == 0f && s[55125] > 0.4f)

        // The saved tune's recording can't be read back, so the new take can't be joined to it.
        catchTake().use {
            type("Name", "T")
            click("Save")
            val file = AudioStore.forTune(app, TuneRepository(app).load().single().id)
            file.writeBytes(ByteArray(0))
            click("T")
            continueWithMore()
            compose.waitForText("Couldn't join the new recording to the old one, so the old recording is kept.")
            assertFalse(AudioStore.merged(app).exists())
            click("Save")
            assertEquals(file.name, TuneRepository(app).load().single().audio)
            assertTrue(file.exists())
        }
    }
}
