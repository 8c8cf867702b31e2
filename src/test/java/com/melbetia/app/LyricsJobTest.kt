/*
 * Job 12: lyrics from a take recorded from spoken words over chords, through MainActivity, and
 * ModelStore.download's rules. The model's https address is answered by a server on 127.0.0.1
 * (a test-only URL handler), so nothing reaches the fixed host.
 */
package com.melbetia.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.melbetia.app.dsp.Chord
import com.melbetia.app.lyrics.AudioDecoder
import com.melbetia.app.lyrics.ModelStore
import com.melbetia.app.lyrics.WhisperEngine
import com.melbetia.app.song.SongRepository
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.nio.file.Files

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LyricsJobTest {
    // As in CatchJobsTest: the screens' flow collectors run on the test thread, not on the capture
    // threads that update the flows (there they raced the main thread's layout now and then).
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun makesLyricsFromASavedTake() {
        Net.bytes = null // no network
        val take = takeWav()
        // The speech engine dates the words from the start of the take, read as the recorder writes
        // it (raw PCM), in every chunk and call: the take twice is cut in the silence between the
        // copies, and each copy's first word comes 2 s into it (2 s and 13 s), none past the 22 s end.
        // A cancel ends only the run it meets: the same engine transcribes after it.
        val pcm = AudioDecoder.decode16k(File(take.parent, "take.pcm"))
        val heard = WhisperEngine(ModelStore.file(app).apply { createNewFile() }.path).use {
            it.cancel()
            assertNull(it.transcribeChunked(pcm, 4, null))
            it.transcribeChunked(pcm + pcm, 4, null)!!
        }
        ModelStore.file(app).delete()
        val firsts = heard.filter { it.lineStart }.map { it.startSec }
        assertEquals(heard.toString(), 2, firsts.size)
        assertEquals(heard.toString(), 2f, firsts[0], 0.5f)
        assertEquals(heard.toString(), 13f, firsts[1], 0.5f)
        assertTrue(heard.toString(), heard.last().startSec < 22f)
        start(mic = take)
        compose.onNode(hasText("Catch") and isSelectable()).performClick()
        compose.onNodeWithText("Record").performClick()
        compose.waitForText("Recording 0:10", timeoutMs = 60_000)
        compose.onNodeWithText("Save take").performClick()
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement("Sea take")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Sea take")
        compose.onNodeWithText("Sea take").performClick()

        // No model and no network: the failure shows until dismissed.
        compose.waitForText("The first run downloads the speech model")
        compose.onNodeWithText("Make lyrics").performScrollTo().performClick()
        compose.waitForText("Dismiss")
        compose.onNodeWithText("Dismiss").performScrollTo().performClick()
        compose.waitForText("Make lyrics")
        compose.onNodeWithText("Dismiss").assertDoesNotExist()

        RandomAccessFile(ModelStore.file(app), "rw").use { it.setLength(ModelStore.EXPECTED_BYTES) }
        compose.onNodeWithText("Make lyrics").performScrollTo().performClick()
        compose.waitForText("Working")
        compose.waitForText("New song", timeoutMs = 90_000)
        compose.onNode(hasSetTextAction() and hasText("Title")).assert(hasText("Sea take"))
        val body = compose.onNode(hasSetTextAction() and hasText("Chord sheet")).fetchSemanticsNode()
            .config[SemanticsProperties.EditableText].text
        // Chord lines stand over word lines; the take's chords come in their order, G, C, D.
        val lines = body.lines().filter { it.isNotBlank() }.map { it.split(" ").filter(String::isNotEmpty) }
        val chordLine = { l: List<String> -> l.all { Chord.parse(it) != null } }
        assertEquals(body, listOf("G", "C", "D"), lines.filter(chordLine).flatten().distinct())
        assertTrue(body, lines.filterNot(chordLine).flatten().size >= 5)
        assertTrue(body, lines.zipWithNext().any { (a, b) -> chordLine(a) && !chordLine(b) })

        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Make lyrics")
        val id = SongRepository(app).load().single { it.title == "Sea take" }.id
        assertTrue(id in app.getSharedPreferences("melbetia", 0).getStringSet("off_master_ids", null)!!)

        // Cancel while the engine runs returns to idle, and no draft follows.
        compose.onNodeWithText("Make lyrics").performScrollTo().performClick()
        compose.waitUntil(60_000) {
            compose.onAllNodes(hasText("Working", true) and !hasText("Working 0 %")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Cancel").performScrollTo().performClick()
        compose.waitForText("Make lyrics")
        Thread.sleep(1_000)
        compose.onNodeWithText("New song").assertDoesNotExist()
    }

    @Test
    fun downloadChecksSizeCancelsAndInstalls() {
        val model = ModelStore.file(app)
        val part = File(model.path + ".part")
        Net.bytes = 1_000
        val short = assertThrows(IllegalStateException::class.java) { ModelStore.download(app, { false }) {} }
        assertEquals("Download was incomplete (1000 of ${ModelStore.EXPECTED_BYTES} bytes)", short.message)
        assertFalse(part.exists() || model.exists())

        Net.bytes = ModelStore.EXPECTED_BYTES
        var reads = 0
        assertThrows(InterruptedException::class.java) { ModelStore.download(app, { ++reads > 3 }) {} }
        assertFalse(part.exists() || model.exists())

        val seen = mutableListOf<Int>()
        ModelStore.download(app, { false }) { seen += it }
        assertEquals((0..100).toList(), seen)
        assertTrue(ModelStore.isInstalled(app) && !part.exists())
    }

    /** The model's https address, answered from 127.0.0.1 with [bytes] zero bytes, or no network when null. */
    private object Net {
        @Volatile var bytes: Long? = null
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                runCatching {
                    var left = bytes!!
                    ex.sendResponseHeaders(200, left)
                    ex.responseBody.use { out ->
                        val zeros = ByteArray(65_536)
                        while (left > 0) { val n = minOf(left, 65_536L).toInt(); out.write(zeros, 0, n); left -= n }
                    }
                }
                ex.close()
            }
            start()
        }

        init {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) =
                        if (bytes == null) throw UnknownHostException(u.host)
                        else URL("http", "127.0.0.1", server.address.port, u.file).openConnection()
                }
            }
        }
    }

    /**
     * 2 s of silence, then G, C and D for 3 s each with espeak-ng's words spoken over them, 44100 Hz
     * mono; beside it take.pcm holds its samples alone. Without dither (-D), so every run hears the
     * same take: sox's random dither made the speech engine hear a word in the silence now and then.
     */
    private fun takeWav(): File {
        val dir = Files.createTempDirectory("take").toFile()
        fun run(vararg cmd: String) = check(ProcessBuilder(*cmd).inheritIO().start().waitFor() == 0) { cmd.toList() }
        run("espeak-ng", "-s", "95", "-w", "$dir/w.wav",
            "the morning sun is shining over the hills, and the river runs down to the sea")
        run("sox", "-D", "$dir/w.wav", "-r", "44100", "-c", "1", "-b", "16", "$dir/w44.wav")
        run("sox", "-D", "-m", "$dir/w44.wav", wavOfChords("G", "C", "D", seconds = 3.0).path, "$dir/take.wav", "pad", "2")
        run("sox", "$dir/take.wav", "-t", "raw", "$dir/take.pcm")
        return File(dir, "take.wav")
    }
}
