/*
 * Checks chord names and tune forms: Chord.parse and name round-trip sharps, flats and chord
 * types, TuneCodec restores a whole SavedTune, and TuneDraft.auto splits a chord list into
 * repeating parts and an order.
 */
package com.melbetia.app.tune

import com.melbetia.app.dsp.Chord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TuneRulesTest {
    private fun chords(s: String) = s.split(" ").map { Chord.parse(it)!! }

    @Test fun codecRoundTripsChordNames() {
        val ch = chords("F#7 Bb C#m7 Ebmaj7 G Am")
        assertEquals("F#7 Bb C#m7 Ebmaj7 G Am", ch.joinToString(" ") { it.name })
        val log = ch.mapIndexed { i, c -> LogEntry(c, i * 1000L, 1000L) }
        val t = SavedTune("1", "Tune", 5L, "Bb", listOf(Part("A", ch)), "A", log)
        assertEquals(listOf(t), TuneCodec.decode(TuneCodec.encode(listOf(t))))
        assertEquals(Chord.parse("C#"), Chord.parse("Db"))
        assertNull(Chord.parse("Chorus"))
    }

    @Test fun autoFindsForm() {
        val a = chords("C G Am F")
        val b = chords("Dm G Em Am")
        // Four-chord blocks a, a, b, a give parts A and B and the order "A A B A".
        val d = TuneDraft.auto(a + a + b + a)
        assertEquals(listOf(Part("A", a), Part("B", b)), d.parts)
        assertEquals("A A B A", d.order)
        val plain = chords("C D Em F G Am")
        // Nothing repeats here, so the whole list becomes one part A.
        assertEquals(Draft(listOf(Part("A", plain)), "A"), TuneDraft.auto(plain))
    }
}
