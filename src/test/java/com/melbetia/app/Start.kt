/*
 * The README's start: launches MainActivity under Robolectric the way Android starts it, prints
 * the texts of the first screen and of any dialog over it, saves a PNG of it where Robolectric's
 * native graphics can draw one (x86-64), and exits. -Dmelbetia.server points the app's Server
 * setting at a library server (e.g. the stand-in in stubs/server); -Dmelbetia.mic names a WAV file
 * the microphone stand-in plays.
 */
package com.melbetia.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melbetia.stubs.WavMicrophone
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import kotlin.system.exitProcess

/** Not a test (surefire's default includes skip it). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A blank Server box asks no server at start-up.
        app.getSharedPreferences("melbetia", Context.MODE_PRIVATE).edit()
            .putString("sync_server", System.getProperty("melbetia.server", "")).commit()
        if (System.getProperty("melbetia.mic") != null) {
            WavMicrophone.fromProperty()
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        }
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            compose.waitForIdle()
            // Every root: a dialog (e.g. the update offer) is a second one beside the screen.
            println(compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") runCatching {
                val view = activity.window.decorView
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${out.absolutePath}")
            }.onFailure { println("no screenshot (${it.message})") }
        }
    }
}

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        // Robolectric's native graphics, which draw the PNG, exist for x86-64 Linux only.
        if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE")
        }
        val result = JUnitCore.runClasses(StartApp::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
