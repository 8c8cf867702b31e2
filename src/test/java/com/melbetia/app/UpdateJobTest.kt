/*
 * Job 13: on launch the app asks the Server setting's update server for a newer version; the
 * dialog shows its size, Update downloads with progress and hands the file to the installer.
 */
package com.melbetia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {
    /**
     * createEmptyComposeRule starts no activity itself; each launch(...) below starts one, and the
     * rule finds the Compose content of the activity that is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun newerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
        // 1,572,864 bytes are 1.5 × 1,048,576, so the dialog is expected to read "1.5 MB"; random
        // content makes the byte-for-byte check after the installer hand-off meaningful.
        val apk = File.createTempFile("update", ".apk").apply { writeBytes(Random.nextBytes(1_572_864)) }
        // The manifest's versionCode is 1: the same version offers nothing.
        LibraryServer("--apk", apk.path, "--version-code", "1").use {
            launch(server = it.url).use {
                // A fixed wait rather than waitForText, since only an absence is checked: the
                // update check gets three seconds to answer before the dialog is looked for.
                Thread.sleep(3000)
                compose.onNodeWithText("Update available").assertDoesNotExist()
            }
        }

        LibraryServer("--apk", apk.path, "--version-code", "2").use { srv ->
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            var scenario = launch(server = srv.url)
            compose.waitForText("ready (1.5 MB)")
            val seen = mutableListOf<String>()
            val watch = CoroutineScope(Dispatchers.Unconfined)
            scenario.onActivity { a ->
                val vm = ViewModelProvider(a)[CatcherViewModel::class.java]
                // Dispatchers.Unconfined starts the collector on the calling thread at once, so it
                // is listening before Update is tapped and the first progress value is not missed;
                // seen is locked because values may arrive on other threads.
                watch.launch { vm.updateStatus.collect { synchronized(seen) { seen += it } } }
            }
            compose.onNodeWithText("Update").performClick()
            // Closed once the installer was started.
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Update available").fetchSemanticsNodes().isEmpty() }
            watch.cancel()
            // [1-9]\d? matches 1 to 99, so the test needs both the 0% start and at least one value
            // in between, such as "Downloading… 37%"; the statuses seen form the failure message.
            assertTrue(seen.toString(), "Downloading… 0%" in seen && seen.any { it.matches(Regex("Downloading… [1-9]\\d?%")) })
            val intent = shadowOf(app).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", intent.type)
            assertEquals("content", intent.data!!.scheme)
            assertArrayEquals(apk.readBytes(), app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })

            // A download that fails stays in the dialog; Later closes it.
            scenario.close()
            scenario = launch(server = srv.url)
            compose.waitForText("Update available")
            // Stopping the server once the dialog is up lets the update check succeed but makes
            // the download fail.
            srv.close()
            compose.onNodeWithText("Update").performClick()
            compose.waitForText("Download failed: ")
            compose.onNodeWithText("Later").performClick()
            compose.onNodeWithText("Update available").assertDoesNotExist()
        }
    }
}
