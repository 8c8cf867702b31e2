/*
 * Turns each audio window into a tuner reading. The newest samples go through the pitch detector
 * and then the smoother, and the smoothed frequency is snapped to a note, keeping the previous
 * note when the two choices are close.
 */
package com.melbetia.app.tuner

import kotlin.math.abs

/**
 * Streaming tuner: pitch detection plus smoothing and a note-stability latch,
 * so the needle settles quickly and follows slides and vibrato. Each
 * process() call only analyses the newest part of the window it is given.
 */
class LiteTuner(sampleRate: Int) {
    private val detector = PitchDetector(sampleRate)
    private val smoother = PitchSmoother()
    private var lastMidi: Int? = null

    /**
     * Null while no note is sounding; otherwise the note and how sharp (+) or
     * flat (−) of it. Only the newest [SHORT_WINDOW] samples of [window] are read.
     */
    fun process(window: FloatArray): TunerReading? {
        val view = if (window.size > SHORT_WINDOW) window.copyOfRange(window.size - SHORT_WINDOW, window.size) else window
        val smooth = smoother.push(detector.detect(view)?.frequency)
        // Forgetting the note on silence means the next sounded note is chosen fresh, without
        // hysteresis.
        if (smooth == null) {
            lastMidi = null
            return null
        }
        val freshMidi = Notes.nearestMidi(smooth)
        // Keep the previous note unless the new one is closer by more than the hysteresis margin.
        val midi = lastMidi?.takeIf {
            // Example: A4 (69) is held and the smoothed pitch is 454 Hz, which is +54 cents from
            // A4 and −46 from A♯4; since 54 ≤ 46 + 15, A4 stays.
            it != freshMidi && abs(Notes.centsFrom(smooth, it)) <= abs(Notes.centsFrom(smooth, freshMidi)) + HYSTERESIS_CENTS
        } ?: freshMidi
        lastMidi = midi
        return TunerReading(Notes.label(midi), Notes.centsFrom(smooth, midi), smooth)
    }

    companion object {
        const val SHORT_WINDOW = 4096
        const val HYSTERESIS_CENTS = 15.0
    }
}
