/*
 * What the job tests share: starting the app as Android does (with its Server setting and
 * microphone grant decided first), the library server stand-in as a child process, and WAV files
 * of synthesized chords or tones for the microphone stand-in.
 */
package com.melbetia.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melbetia.app.dsp.Chord
import com.melbetia.stubs.WavMicrophone
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Sets up what Android would have before the app starts: [server] in the Server setting and, given
 * [mic], the microphone granted and playing it.
 */
fun prepare(server: String = "", mic: File? = null) {
    // A process has one Application, so the view-model factory keeps the first test's: drop it.
    AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
    app.getSharedPreferences("melbetia", Context.MODE_PRIVATE).edit().putString("sync_server", server).commit()
    if (mic != null) {
        WavMicrophone.play(mic)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }
}

/** Launches MainActivity, by [intent] if given, after [prepare]. */
fun launch(server: String = "", mic: File? = null, intent: Intent? = null): ActivityScenario<MainActivity> {
    prepare(server, mic)
    return if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
}

/** Waits (real time, for the app's background work) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = true, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** The library server stand-in in stubs/server on a free port; [url] goes in the Server box. */
class LibraryServer(vararg args: String) : AutoCloseable {
    val data: File = File.createTempFile("server", "").apply { delete(); mkdirs() }
    private val process = ProcessBuilder("python3", "stubs/server/library_server.py", "--port", "0", "--data", data.path, *args)
        .redirectErrorStream(true).start()
    val url: String = process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** A WAV of sine-wave chords, [seconds] each, e.g. wavOfChords("G", "C") for the microphone. */
fun wavOfChords(vararg names: String, seconds: Double = 2.0): File =
    wav(names.map { Chord.parse(it)!!.tones.map { pc -> 220.0 * Math.pow(2.0, ((pc - 9 + 12) % 12) / 12.0) } }, seconds)

/** A WAV of one steady tone at [hz]. */
fun wavOfTone(hz: Double, seconds: Double = 3.0): File = wav(listOf(listOf(hz)), seconds)

private fun wav(parts: List<List<Double>>, seconds: Double): File {
    val rate = 44100
    val each = (rate * seconds).toInt()
    val pcm = ByteBuffer.allocate(parts.size * each * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (tones in parts) for (i in 0 until each) {
        val v = tones.sumOf { sin(2 * PI * it * i / rate) } / tones.size * 0.5
        pcm.putShort((v * Short.MAX_VALUE).toInt().toShort())
    }
    val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + pcm.capacity()); put("WAVEfmt ".toByteArray())
        putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(pcm.capacity())
    }
    return File.createTempFile("mic", ".wav").apply { writeBytes(head.array() + pcm.array()) }
}
