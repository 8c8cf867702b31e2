/*
 * Stabilises a stream of per-frame frequencies, where null means no pitch, into the value to
 * display. push routes each frame: nulls count misses and eventually clear everything, frames
 * within a semitone of the running median are accepted, and other frames collect as candidates
 * that replace the tracked note once enough agree. accept keeps the last few accepted frames and
 * low-passes their median in cents from 440 Hz; last is set only there or cleared by reset.
 * commitCandidates and reset restart the median, the trend and the low-pass together.
 */
package com.melbetia.app.tuner

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Turns per-frame pitch candidates into a display-ready frequency stream:
 *
 * - Median of the last [size] frames rejects single-frame octave/partial errors.
 * - The median is followed through an adaptive low-pass in cents, faster for
 *   large jumps and sustained slides.
 * - Drift within ~±1 cent is ignored.
 * - A different note must hold for a few frames before it is adopted; octave
 *   jumps need more frames.
 * - A gap of more than [holdFrames] missed frames clears the state.
 */
class PitchSmoother(private val size: Int = 5, private val holdFrames: Int = DEFAULT_HOLD_FRAMES) {
    /**
     * The most recent accepted frequencies, at most size entries; their median is the reference
     * for drift and also the value fed to the low-pass.
     */
    private val recent = ArrayDeque<Double>()
    /**
     * Consecutive out-of-band frames that agree within a semitone of each other.
     */
    private val candidates = ArrayList<Double>()
    private var misses = 0
    /**
     * The value push returns; during a dropout it stays unchanged until reset.
     */
    private var last: Double? = null

    fun push(frequency: Double?): Double? {
        if (frequency == null) {
            misses++
            // A short dropout keeps the pending candidates.
            if (misses > CANDIDATE_GAP_TOLERANCE) candidates.clear()
            // With the defaults, the 3rd consecutive miss drops the candidates and the 56th clears
            // the tracked note, so push then returns null.
            if (misses > holdFrames) reset()
            return last
        }
        // misses still holds the length of the gap that just ended, because it is cleared only
        // after this check.
        if (misses >= REPLUCK_GAP_FRAMES && recent.isNotEmpty()) {
            // A gap this long reads as a re-pluck: skip its first attack frames.
            attackToSkip = ATTACK_SKIP_FRAMES
        }
        misses = 0

        if (recent.isEmpty()) {
            // Nothing tracked yet: collect a few consistent frames before showing a note.
            addCandidate(frequency)
            // With START_FRAMES at 5 and two attack frames skipped, the first note is shown from
            // three accepted frames.
            if (candidates.size >= START_FRAMES) commitCandidates(skip = ATTACK_SKIP_FRAMES)
            return last
        }
        val drift = cents(frequency, median())
        if (abs(drift) <= SAME_NOTE_CENTS) {
            candidates.clear()
            if (attackToSkip > 0) {
                attackToSkip--
                return last
            }
            accept(frequency)
        } else {
            // Out-of-band reading: collect it as a candidate for a new note;
            // octave jumps need more frames before they are adopted.
            addCandidate(frequency)
            var needed = framesNeeded(cents(candidates.first(), median()))
            // After a re-pluck gap, even a non-octave change waits for five agreeing frames, and
            // the first two of them are dropped.
            if (attackToSkip > 0) needed = maxOf(needed, REPLUCK_GAP_FRAMES)
            if (candidates.size >= needed) commitCandidates(skip = if (attackToSkip > 0) ATTACK_SKIP_FRAMES else 0)
        }
        return last
    }

    private fun cents(a: Double, b: Double): Double = ln(a / b) * 1200.0 / ln(2.0)

    /**
     * With an even count this takes the upper of the two middle values.
     */
    private fun median(): Double = recent.sorted()[recent.size / 2]

    private var trendDirection = 0
    private var trendFrames = 0

    private fun lowPass(targetCents: Double): Double {
        val smoothed = smoothedCents ?: targetCents.also { smoothedCents = it }
        val diff = targetCents - smoothed
        // After twelve accepted frames the rates for small moves drop, so a held note steadies.
        val calm = age > CALM_AFTER_FRAMES
        // Rate-of-change: a run of same-direction drift (a slide) accelerates
        // the follow so it never trails the glissando.
        val direction = if (diff > 0) 1 else -1
        if (abs(diff) >= DEAD_ZONE_CENTS) {
            if (direction == trendDirection) trendFrames++ else { trendDirection = direction; trendFrames = 1 }
        }
        val trending = trendFrames >= TREND_FRAMES && abs(diff) >= TREND_MIN_CENTS
        // Example, not calm and not trending: with smoothed at 0 and a target of 20 cents the rate
        // is 0.40, giving 8. A 0.8-cent difference gives rate 0, so the value stays put.
        val rate = when {
            abs(diff) < 1.0 -> 0.0
            abs(diff) < (if (calm) 10.0 else 6.0) -> if (calm) 0.07 else 0.12
            abs(diff) < 25.0 -> if (calm) 0.30 else 0.40
            else -> 0.8
        }
        // Needle follows a clean slide smoothly instead of trailing and catching up in jerky jumps.
        val effectiveRate = if (trending) maxOf(rate, TREND_RATE) else rate
        val updated = smoothed + effectiveRate * diff
        smoothedCents = updated
        return updated
    }

    private var smoothedCents: Double? = null
    private var age = 0
    private var attackToSkip = 0

    private fun accept(frequency: Double) {
        recent.addLast(frequency)
        while (recent.size > size) recent.removeFirst()
        age++
        val targetCents = cents(median(), 440.0)
        val displayCents = lowPass(targetCents)
        // Converting back from cents gives the displayed frequency; for example, 1200 cents
        // becomes 880 Hz.
        last = 2.0.pow(displayCents / 1200.0) * 440.0
    }

    /**
     * Candidates needed to adopt a different note: [CHANGE_FRAMES] normally,
     * more for a jump close to a whole number of octaves.
     */
    private fun framesNeeded(deviationCents: Double): Int {
        // The nearest octave multiple, not only ±1.
        val octaves = deviationCents / 1200.0
        // Example: 1190 cents rounds to one octave and is 10 cents off it, so 14 frames are
        // needed; −700 cents rounds to −1 octave but is 500 cents off, so 3 frames are needed.
        val nearestOctave = octaves.roundToInt()
        return when {
            nearestOctave != 0 && abs(octaves - nearestOctave) * 1200.0 < OCTAVE_TOLERANCE_CENTS ->
                if (nearestOctave > 0) OCTAVE_UP_FRAMES else OCTAVE_DOWN_FRAMES
            else -> CHANGE_FRAMES
        }
    }

    /** Collect a candidate, dropping the list when it moves more than
     * [SAME_NOTE_CENTS] away from the previous candidate. */
    private fun addCandidate(frequency: Double) {
        // Restarting the list means the count checked in push grows only for readings that agree
        // with each other.
        if (candidates.isNotEmpty() && abs(cents(frequency, candidates.last())) > SAME_NOTE_CENTS) candidates.clear()
        candidates.add(frequency)
    }

    private fun commitCandidates(skip: Int = 0) {
        recent.clear()
        trendDirection = 0; trendFrames = 0
        smoothedCents = null
        age = 0
        // Clearing the low-pass first lets the new note start at its own value instead of gliding
        // from the old one; the skipped leading candidates are dropped as attack frames.
        candidates.drop(skip).forEach { accept(it) }
        candidates.clear()
        attackToSkip = 0
    }

    private fun reset() {
        recent.clear(); candidates.clear()
        trendDirection = 0; trendFrames = 0
        smoothedCents = null
        last = null; age = 0; attackToSkip = 0
    }

    companion object {
        private const val START_FRAMES = 5
        // A re-pluck arrives croaky for the first couple of frames.
        private const val ATTACK_SKIP_FRAMES = 2
        private const val CALM_AFTER_FRAMES = 12
        private const val CANDIDATE_GAP_TOLERANCE = 2
        private const val CHANGE_FRAMES = 3
        private const val DEAD_ZONE_CENTS = 1.0
        const val DEFAULT_HOLD_FRAMES = 55
        private const val OCTAVE_DOWN_FRAMES = 6
        private const val OCTAVE_TOLERANCE_CENTS = 60.0
        private const val OCTAVE_UP_FRAMES = 14
        private const val REPLUCK_GAP_FRAMES = 5
        private const val SAME_NOTE_CENTS = 100.0
        // Trend: a run of this many same-direction readings means the
        // frequency is still moving (a slide), so follow with a steeper rate.
        private const val TREND_FRAMES = 3
        private const val TREND_MIN_CENTS = 3.0
        private const val TREND_RATE = 0.5
    }
}
