/*
 * Checks chord detection at three levels: ChordMatcher scores a 12-bin chroma vector against
 * chords, ChordTracker settles on a chord only after it holds for the given frame count and logs
 * segments, and ChordEngine reaches the same answer from raw samples.
 */
package com.melbetia.app.dsp

import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChordDetectionTest {
    private val c = Chord(0, ChordType.MAJOR)
    private val am = Chord(9, ChordType.MINOR)
    private fun chroma(vararg pcs: Int) = FloatArray(12).also { for (p in pcs) it[p] = 1f }

    @Test fun matcherNamesTriads() {
        val top = ChordMatcher.best(chroma(0, 4, 7))!!
        assertEquals(c, top.chord)
        assertEquals(1f, top.score, 0.01f)
        assertEquals(am, ChordMatcher.best(chroma(9, 0, 4))!!.chord)
        assertNull(ChordMatcher.best(FloatArray(12)))
    }

    @Test fun trackerSettlesAfterHoldFramesAndLogs() {
        val t = ChordTracker(46.44f, 3)
        // With a hold of 3, frames 1 and 2 report no settled chord and frame 3 settles on C.
        val first = (1L..3L).map { t.update(chroma(0, 4, 7), 0.1f, it).settled }
        assertEquals(listOf(null, null, c), first)
        for (f in 4L..40L) t.update(chroma(0, 4, 7), 0.1f, f)
        for (f in 41L..80L) t.update(chroma(9, 0, 4), 0.1f, f)
        assertEquals(listOf(c, am), t.segments().map { it.chord })
    }

    @Test fun engineHearsTriadAndResumes() {
        val e = ChordEngine(44100, 16384, 46.43991f, 3)
        val hz = listOf(261.63, 329.63, 392.0)
        // 261.63, 329.63 and 392.0 Hz are C4, E4 and G4, a C major triad.
        val w = FloatArray(16384) { i -> 0.2f * hz.sumOf { sin(2 * PI * it * i / 44100) }.toFloat() }
        assertEquals(c, (1..3).map { e.process(w) }.last().settled)
        e.resumeAt(60_000)
        assertEquals(60_000L, e.nowMs)
    }
}
