/*
 * Job 9: the Library dialog's Sync, Import and Export against the library server stand-in, across
 * devices (a device is its app data: the "melbetia" preferences hold its library and key); the
 * access-key link of job 5; and the merge rules they rest on.
 */
package com.melbetia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.melbetia.app.setlist.SetList
import com.melbetia.app.song.Library
import com.melbetia.app.song.LibraryCodec
import com.melbetia.app.song.LibraryMerge
import com.melbetia.app.song.LibrarySync
import com.melbetia.app.song.Song
import com.melbetia.app.song.SongCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The getter reads the preferences again on every use, so after device() swaps the data, the
     * next read sees the new device's entries.
     */
    private val prefs get() = app.getSharedPreferences("melbetia", Context.MODE_PRIVATE)

    /** Switches to another device's app data ([to]: its preferences); returns the one left. */
    private fun device(to: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        // The current device's entries are copied before the clear, so a later device(first) can
        // restore them.
        val was = HashMap(prefs.all)
        val e = prefs.edit().clear()
        // Set values such as off_master_ids are stored as string sets of their elements' text, and
        // every other value is cast to String, so an entry of any other type throws.
        to.forEach { (k, v) -> if (v is Set<*>) e.putStringSet(k, v.map { "$it" }.toSet()) else e.putString(k, v as String) }
        // commit writes the preferences at once, so the launch that follows reads the swapped
        // data.
        e.commit()
        return was
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun tab(name: String) = compose.onNode(hasText(name) and isSelectable()).performClick()

    private fun addSong(title: String) {
        click("Add song")
        compose.onNodeWithText("Title").performTextInput(title)
        click("Save")
    }

    /** Opens Library, taps [button] and waits for [message]. */
    private fun library(button: String, message: String) {
        // The dialog is opened only when its "Song library" heading is not already showing, so
        // calls made one after another reuse the open dialog.
        if (compose.onAllNodesWithText("Song library").fetchSemanticsNodes().isEmpty()) click("Library")
        click(button)
        // waitForText matches substrings, so a fragment such as "sent 3," is enough.
        compose.waitForText(message)
    }

    @Test
    fun syncCarriesSongsSetsAndDeletionsBetweenDevicesByKeyAndLink() = LibraryServer().use { srv ->
        var run = launch(server = srv.url)
        addSong("Alpha")
        addSong("Beta")
        tab("Sets")
        click("New set")
        compose.onNodeWithText("Name").performTextInput("Gig")
        click("Create")
        click("Sets")
        tab("Songs")
        // Three items are sent: the songs Alpha and Beta plus the set Gig.
        library("Sync", "sent 3,")
        // The default "" would fail looksLikeKey, so this also checks that the Sync saved a key.
        val key = prefs.getString("sync_key", "")!!
        assertTrue(LibrarySync.looksLikeKey(key))
        compose.onNodeWithText(key).assertExists()
        // Right after a Sync the device and the server hold the same library, so both Export and
        // Import report zero changes.
        library("Export", "Exported: songs 0 new, 0 updated; sets 0 new, 0 updated.")
        library("Import", "Imported: songs 0 new, 0 updated; sets 0 new, 0 updated.")
        run.close()

        // A second device enters the key: the songs and the set arrive; it deletes Alpha.
        val first = device()
        // device() cleared the preferences, so this launch starts with no songs and no key.
        run = launch(server = srv.url)
        click("Library")
        compose.onNodeWithText("Access key").performTextInput(key)
        // Two songs and one set give 3 new.
        library("Sync", "received 3 new")
        click("Close")
        compose.onNodeWithText("Beta").assertExists()
        click("Alpha")
        click("Edit")
        // onNodeWithText needs exactly one match, so only one Delete node can be on screen at each
        // of the two taps.
        repeat(2) { compose.onNodeWithText("Delete").performScrollTo().performClick() }
        // The local deletion of Alpha is sent to the server as one removal.
        library("Sync", "removed 1 deleted")
        tab("Sets")
        compose.onNodeWithText("Gig").assertExists()
        run.close()

        // The first device's next Sync drops Alpha too.
        device(first)
        run = launch(server = srv.url)
        // Dropping Alpha leaves the song Beta and the set Gig.
        library("Sync", "Both now have 1 songs and 1 sets.")
        click("Close")
        compose.onNodeWithText("Alpha").assertDoesNotExist()
        run.close()

        // A third device opens melbetia://connect?key=…: asked first, then connected and synced.
        device()
        // The cleared third device is started by a VIEW intent whose link carries the key.
        run = launch(srv.url, intent = Intent(Intent.ACTION_VIEW, Uri.parse("melbetia://connect?key=$key"), app, MainActivity::class.java))
        click("Use key")
        // Beta and Gig arrive, so 2 new.
        compose.waitForText("Synced: received 2 new")
        click("OK")
        compose.onNodeWithText("Beta").assertExists()

        click("Library")
        // The next Sync uses the edited text as its key, and the server rejects it.
        compose.onNodeWithText(key).performTextReplacement("wrong-key-0123456789")
        library("Sync", "The server didn't accept the access key. Check it in the Library box.")
        // Once the server process has stopped, Sync reports that it can't reach the server.
        srv.close()
        library("Sync", "Couldn't reach the server")
        click("Close")
        run.close()
    }

    @Test
    fun masterLibraryComesWithANewKeyAndKeepsLyricsSongsOff() = LibraryServer("--master", MASTER).use { srv ->
        val lib = File(srv.data, "libraries/$MASTER.json")
        lib.writeText(LibraryCodec.encode(Library(listOf(Song("m1", "Standard", updatedAt = 1000)), emptyList())))
        var run = launch(server = srv.url)
        addSong("Mine")
        library("Sync", "received 1 new")
        click("Close")
        compose.onNodeWithText("Standard").assertExists()
        // The filter hides Standard, which came from the master library, and leaves Mine.
        click("Personal only (1)")
        compose.onNodeWithText("Mine").assertExists()
        compose.onNodeWithText("Standard").assertDoesNotExist()
        run.close()

        // The master device: a song made from lyrics stays on the device, off the master library.
        val songs = listOf(Song("h1", "Heard", updatedAt = 2000), Song("s1", "Shared", updatedAt = 2000))
        // This device uses MASTER as its key, and h1 is listed in off_master_ids.
        device(mapOf("sync_key" to MASTER, "songs" to SongCodec.encode(songs), "off_master_ids" to setOf("h1")))
        run = launch(server = srv.url)
        // Only Shared is sent; Heard stays off the master library.
        library("Sync", "sent 1,")
        val stored = LibraryCodec.decode(lib.readText()).songs.map { it.title }
        // Sorting makes the comparison independent of the stored order.
        assertEquals(listOf("Shared", "Standard"), stored.sorted())
        compose.onNodeWithText("Heard").assertExists()
        run.close()
    }

    @Test
    fun newerWinsTiesKeepLocalAndTombstonesDropOlderItems() {
        val local = listOf(Song("a", "A", updatedAt = 100), Song("b", "B", updatedAt = 100))
        // a: remote 101 beats local 100, so A2 is taken (1 updated); b: a tie at 100 keeps the
        // local B; c exists only remotely (1 added).
        val m = LibraryMerge.merge(local, listOf(Song("a", "A2", updatedAt = 101), Song("b", "B2", updatedAt = 100), Song("c", "C", updatedAt = 1)))
        assertEquals(listOf("A2", "B", "C"), m.items.map { it.title })
        assertEquals(1 to 1, m.added to m.updated)
        // The local 50 is newer than the remote 40, so Gig stays.
        val sets = LibraryMerge.mergeSets(listOf(SetList("s", "Gig", updatedAt = 50)), listOf(SetList("s", "Old", updatedAt = 40)))
        assertEquals("Gig", sets.items.single().name)
        // A tombstone at or after an item's update drops it (a at 101, c at 5); an older one keeps it.
        val lib = Library(m.items, sets.items, mapOf("a" to 101L, "b" to 50L)).withDeletions(mapOf("c" to 5L, "b" to 99L, "s" to 49L))
        // B survives because its tombstone at 99 is older than its update at 100.
        assertEquals(listOf("B"), lib.songs.map { it.title })
        // s, updated at 50, outlives its tombstone at 49.
        assertEquals(1, lib.sets.size)
        // b's earlier tombstone at 50 is replaced by 99, and c and s are added beside a.
        assertEquals(mapOf("a" to 101L, "b" to 99L, "c" to 5L, "s" to 49L), lib.deleted)
    }

    private companion object {
        /**
         * The key that the server is started with as master, and that the master device stores as
         * sync_key.
         */
        const val MASTER = "master-key-0123456789"
    }
}
