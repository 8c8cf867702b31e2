/*
 * Runs one stream of overlapping audio windows through a Chromagram and a ChordTracker. Each window
 * ends with one new hop of samples; the engine counts hops as tracker frames, so its clock is the
 * frame number times the hop length, and resumeAt moves that clock to continue an older timeline.
 */
package com.melbetia.app.dsp

import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Chord detection for windows of [windowSize] samples at [sampleRate], advanced by [hopMs] each;
 * [holdFrames] seeds the tracker's hold.
 */
class ChordEngine(
    sampleRate: Int,
    private val windowSize: Int,
    private val hopMs: Float,
    holdFrames: Int,
) {

    /** The chord follower and its timeline. */
    val tracker = ChordTracker(hopMs, holdFrames)

    private val chromagram = Chromagram(sampleRate, windowSize)
    // Example: 46.43991 ms at 44100 Hz is a hop of 2048 samples.
    private val hop = (hopMs * sampleRate / 1000f).roundToInt()

    /** Frame number of the newest window; the next window is frame + 1. */
    @Volatile private var frame = 0L

    /** Engine time (ms) of the newest window, which is where the next window's hop begins. */
    val nowMs: Long get() = (frame * hopMs).toLong()

    /** Analyses one window: its chroma, the RMS of its newest hop, and the tracker's next frame. */
    fun process(window: FloatArray): TrackerFrame {
        val chroma = chromagram.compute(window)
        var sum = 0.0
        for (i in windowSize - hop until windowSize) sum += window[i] * window[i]
        val rms = sqrt(sum / hop).toFloat()
        return tracker.update(chroma, rms, ++frame)
    }

    /** The next window continues the timeline from [ms]. */
    fun resumeAt(ms: Long) {
        // Rounded up so no new frame dates before ms: 60,000 ms gives frame 1292 (nowMs 60,000).
        frame = ceil(ms / hopMs.toDouble()).toLong()
    }
}
