/*
 * The song rules the song book rests on: SongCodec, sortKey order and WebImport.parse.
 */
package com.melbetia.app.song

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SongRulesTest {

    @Test fun codecRoundTripsEveryFieldAndForgivesBadInput() {
        val songs = listOf(
            Song("s1", "Angie", "Stones", "Am", 2, "Am  E7\nAngie", 1700, listOf("ballad", "live")),
            Song("s2", "Reel"),
        )
        val text = SongCodec.encode(songs)
        assertEquals(songs, SongCodec.decode(text))
        // LibraryCodec hands over a bare array as is, and "" when "songs" is missing.
        assertEquals(songs, LibraryCodec.decode(text).songs)
        assertEquals(emptyList<Song>(), LibraryCodec.decode("""{"sets":[]}""").songs)
        assertEquals(emptyList<Song>(), SongCodec.decode("not json"))
        // A song without a title or a non-object is skipped; missing fields take defaults.
        assertEquals(listOf(Song("s3", "Jig")), SongCodec.decode("""[{"id":"x"},7,{"id":"s3","title":"Jig"}]"""))
    }

    @Test fun sortKeyIgnoresCaseArticlesAndLeadingPunctuation() {
        val titles = listOf("the Wall", "Apple", "\"Zebra\"", "A Hard Rain", "An Angel", "'Round Midnight", "Theme")
        assertEquals(
            listOf("An Angel", "Apple", "A Hard Rain", "'Round Midnight", "Theme", "the Wall", "\"Zebra\""),
            titles.sortedBy { sortKey(it) },
        )
        assertEquals("wall", "The Wall".sortKey())
    }

    @Test fun webImportParsesPreAndParagraphCharts() {
        val pre = "<html><head><title>Angie - Stones</title></head><body><p>Ad</p><pre>Angie\n" +
            "Capo 2\nAm      E7\nAngie, Angie &amp; more</pre></body></html>"
        assertEquals(Imported("Angie", "Stones", 2, "Capo 2\nAm      E7\nAngie, Angie & more"), WebImport.parse(pre))
        // Chords spaced with &nbsp; for a proportional font are moved onto the lyric's columns.
        val gap = "&nbsp;".repeat(8)
        val lines = listOf("Verse", "Am${gap}G", "Under the bridge", "C${gap}F", "Wait for me", "End")
        val paras = "<html><title>Reel</title><body>" + lines.joinToString("") { "<p>$it</p>" } + "</body></html>"
        assertEquals(
            Imported("Reel", "", 0, "Verse\nAm      G\nUnder the bridge\nC      F\nWait for me\nEnd"),
            WebImport.parse(paras),
        )
    }
}
