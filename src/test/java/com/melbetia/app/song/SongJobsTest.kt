/*
 * Jobs 2, 3 and 4 run from the start through MainActivity's screens: the songs list's search and
 * chips, adding, editing and deleting a song with each editor tool, and a link import.
 */
package com.melbetia.app.song

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.melbetia.app.LibraryServer
import com.melbetia.app.app
import com.melbetia.app.launch
import com.melbetia.app.waitForText
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SongJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun node(text: String) = compose.onNodeWithText(text)
    private fun tap(text: String) = node(text).performClick()
    // Editor tools, Import and Delete sit in the editor's scrolling column.
    private fun tool(text: String) = node(text).performScrollTo().performClick()
    private fun type(label: String, text: String) = node(label).performTextReplacement(text)
    private fun shows(label: String, text: String) = node(label).assert(hasText(text))
    private fun there(vararg texts: String) = texts.forEach { node(it).assertExists() }
    private fun gone(vararg texts: String) = texts.forEach { node(it).assertDoesNotExist() }

    private fun addSong(title: String, artist: String, body: String) {
        tap("Add song"); type("Title", title); type("Artist", artist); type("Chord sheet", body); tap("Save")
    }

    @Test fun songsListSearchesAndFilters() {
        val master = "master-key-0123456789"
        LibraryServer("--master", master).use { server ->
            val reel = Song("m1", "Reel", "Trad", body = "D  G\nDance all night", updatedAt = 1000)
            File(server.data, "libraries/$master.json").writeText(LibraryCodec.encode(Library(listOf(reel), emptyList())))
            launch(server.url)
            addSong("Angie", "Stones", "Am  E7\nAngie")
            addSong("Jig", "", "G  D\nG  D")
            // Sync brings the master's Reel and keeps its versions in the master snapshot.
            tap("Library"); tap("Sync"); compose.waitForText("Synced:"); tap("Close")
            type("Search", "stones"); there("Angie · Stones"); gone("Jig", "Reel · Trad")
            type("Search", " JIG"); there("Jig"); gone("Angie · Stones", "Reel · Trad")
            type("Search", "")
            tap("Hide chord-only tunes (1)"); there("Angie · Stones", "Reel · Trad"); gone("Jig")
            tap("Hide chord-only tunes (1)")
            // Personal only: songs missing from the master snapshot.
            tap("Personal only (2)"); there("Angie · Stones", "Jig"); gone("Reel · Trad")
        }
    }

    @Test fun addEditDeleteSongWithEachTool() {
        launch()
        tap("Add song")
        type("Title", "Angie"); type("Artist", "Stones"); type("Capo", "2")
        // Strip junk keeps the block from the first chord/lyric pairs to the last chord's paragraph.
        type("Chord sheet", "Site ad\nAm  E7\nAngie\nG   F\nAngie when\n\nPrint"); tool("Strip junk")
        shows("Chord sheet", "Am  E7\nAngie\nG   F\nAngie when")
        there("Removed 1 line(s) above and 1 below the song.")
        // Re-space moves a chord spaced for a proportional font onto the lyric's column; Undo restores.
        type("Chord sheet", "Am        G\nUnder the bridge"); tool("Re-space chords")
        shows("Chord sheet", "Am      G\nUnder the bridge")
        tool("Undo"); shows("Chord sheet", "Am        G\nUnder the bridge")
        type("Chord sheet", "Hello G there"); tool("Split chords")
        shows("Chord sheet", "      G\nHello there")
        // Fill copies the verse's chords onto the same words' shares of the plain verse.
        type("Chord sheet", "G       C\nOne two three four\n\nFive six seven eight"); tool("Fill chords")
        shows("Chord sheet", "G       C\nOne two three four\n\nG        C\nFive six seven eight")
        tap("Save")
        there("Angie · Stones")

        tap("Add song"); type("Chord sheet", "Am\nLa la"); tap("Save")
        there("Give the song a title", "New song")
        tap("Cancel")

        tap("Angie · Stones"); there("Stones  ·  Capo 2")
        tap("Edit"); type("Artist", "Rolling Stones"); tap("Save")
        there("Rolling Stones  ·  Capo 2")
        assertEquals(listOf("Rolling Stones"), SongRepository(app).load().map { it.artist })
        tap("Edit"); tool("Delete"); tool("Delete")
        compose.waitForText("Nothing here yet")
        assertEquals(emptyList<Song>(), SongRepository(app).load())
    }

    @Test fun importsAChordSheetFromALink() {
        val page = "<html><head><title>Reel - Trad</title></head><body><pre>Capo 3\n[D]Dance all [G]night</pre></body></html>"
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/reel") { ex ->
            val bytes = page.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
        try {
            val base = "http://127.0.0.1:${http.address.port}"
            launch(); tap("Add song")
            type("Link", "$base/none"); tool("Import")
            compose.waitForText("Couldn't load that page: The site answered 404")
            type("Link", "$base/reel"); tool("Import")
            compose.waitForText("Imported. Check it over, then Save.")
            shows("Title", "Reel"); shows("Artist", "Trad"); shows("Capo", "3")
            // Inline [D] chords become a chord line over the lyric.
            shows("Chord sheet", "Capo 3\nD         G\nDance all night")
            tap("Save"); there("Reel · Trad")
        } finally {
            http.stop(0)
        }
    }
}
