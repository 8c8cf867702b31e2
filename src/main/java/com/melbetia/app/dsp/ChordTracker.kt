/*
 * Follows chords in a stream of chroma frames and records them as a timeline of segments. Each
 * [update] gates on RMS, smooths the chroma after removing part of a slow drone estimate, folds
 * the chroma into a decaying key profile, and asks ChordMatcher for the best chord under a
 * key-dependent bias. A challenger becomes current only after it beats the current chord by a
 * margin for enough consecutive frames; [settle] then closes the open segment and opens the next,
 * while extendOpen stretches the open segment every frame. User edits rewrite the same timeline,
 * and all of it shares one monitor lock.
 */
package com.melbetia.app.dsp

/**
 * Stateful chord follower. Owns the smoothed chroma, the running key estimate
 * and a hangover machine, and converts a frame-by-frame stream of chroma into
 * a timeline of [Segment]s.
 */
class ChordTracker(
    private val hopMs: Float,
    /** Frames a new candidate chord must persist before it becomes current.
     *  Higher → steadier output, lower → faster to follow fast changes. */
    var holdFrames: Int = 3,
) {
    /**
     * Exponential average of the drone-reduced chroma that is fed to the matcher; it decays by 0.7
     * per silent hop and is zeroed by clear and interrupt.
     */
    private val smooth = FloatArray(12)
    /** Slow-moving estimate of the residual that's always present (string ring,
     *  room resonance, harmonic structure of the instrument), tracked as an
     *  exponential moving average of the raw chroma. Partly subtracted from
     *  [smooth] before matching so the matcher fits the *additions* on top of
     *  this static floor. */
    private val drone = FloatArray(12)
    /**
     * Count of consecutive below-gate hops; any hop at or above the gate resets it to zero.
     */
    private var silent = 0

    private val timeline = ArrayList<Segment>()
    private var open = -1           // index into timeline of the chord in progress (-1 = none)
    private var current: Chord? = null
    private var candidate: Chord? = null
    /**
     * Consecutive convincing frames won by [candidate]; candStartMs is the first of them and
     * becomes the new segment's start, so the segment is dated from when the chord began rather
     * than when it was promoted.
     */
    private var candCount = 0
    private var candStartMs = 0L

    // In-progress segment tallies: which chords competed during the open
    // segment, weighted by how many frames each won. The dominant rival that
    // wins a meaningful share becomes that segment's runner-up.
    private val altCounts = HashMap<Chord, Int>()
    /**
     * Matched frames seen while a segment was open, including those that agreed with it; this is
     * the denominator for ALT_MIN_SHARE.
     */
    private var openFrames = 0

    /**
     * keyProfile is a decaying sum of per-frame normalised chroma and keyWeight a decaying frame
     * count. With KEY_KEEP 0.995 the weight reaches KEY_MIN_FRAMES (40) after 45 voiced frames and
     * levels off near 200.
     */
    private val keyProfile = FloatArray(12)
    private var keyWeight = 0f
    /** The matcher bias from the most recent frame, cached so [isPrimary]
     *  can ask about a chord without the bias being passed in. */
    private var lastBias: ChordMatcher.Bias = ChordMatcher.NO_BIAS

    /** User-set key override. When non-null, [key] returns it directly
     *  instead of the live estimate from the streamed chroma. */
    @Volatile
    var manualKey: Key? = null

    /** Current tonal centre. The user's [manualKey] wins when set. Otherwise
     *  estimated once enough chroma has been seen. */
    val key: Key?
        @Synchronized get() = manualKey ?: if (keyWeight >= KEY_MIN_FRAMES) {
            Progression.estimateKeyFromChroma(keyProfile)
        } else null

    /**
     * Returns a copy, so callers can iterate it outside the lock.
     */
    @Synchronized fun segments(): List<Segment> = timeline.toList()

    @Synchronized
    fun clear() {
        // manualKey and holdFrames are kept, since they are user settings rather than tracked
        // state.
        timeline.clear(); open = -1; current = null
        candidate = null; candCount = 0
        smooth.fill(0f)
        drone.fill(0f)
        silent = 0
        altCounts.clear(); openFrames = 0
        keyProfile.fill(0f); keyWeight = 0f
    }

    /** Seed the tracker with an existing timeline. The open segment is *not*
     *  reconstructed — feeding more frames after this call starts a fresh
     *  open segment. */
    @Synchronized
    fun load(segments: List<Segment>) {
        clear()
        // With open at -1 no loaded row is extended, unless the first settled chord equals the
        // last loaded one, in which case settle reopens that row.
        timeline.addAll(segments)
    }

    /**
     * Close the open segment at [nowMs] and reset the smoothed chroma and the
     * silence counter, so the next estimate starts fresh.
     */
    @Synchronized
    fun interrupt(nowMs: Long) {
        // Only smooth and the hangover counter restart here; the drone and the key profile carry
        // over into the next frames.
        settle(null, nowMs)
        smooth.fill(0f)
        silent = 0
    }

    /**
     * User edit: change or delete (chord=null) the segment that begins
     * at [startMs]. No-op when no segment starts at that timestamp.
     */
    @Synchronized
    fun editAt(startMs: Long, chord: Chord?) {
        // If several segments share the start time, only the first one is edited.
        val idx = timeline.indexOfFirst { it.startMs == startMs }
        if (idx >= 0) edit(idx, chord)
    }

    /**
     * User edit: change or delete (chord=null) the segment at [index].
     * Replacing with a chord equal to a neighbour merges the two;
     * chord=null removes the row and extends the previous one.
     */
    @Synchronized
    fun edit(index: Int, chord: Chord?) {
        if (index !in timeline.indices) return
        val wasOpen = index == open
        if (chord == null) {
            // Delete the row entirely. The previous segment (if any) gets to
            // stretch over the gap that was just removed.
            val removed = timeline.removeAt(index)
            // Deleting row 0 stretches nothing, so the timeline then starts at the next row's
            // start.
            if (index > 0) {
                val prev = timeline[index - 1]
                timeline[index - 1] = prev.copy(endMs = removed.endMs)
            }
            // The open row is gone, so tracking restarts: the next convincing match opens a new
            // row.
            if (wasOpen) { open = -1; current = null; candidate = null; candCount = 0 }
        } else {
            // Replace the chord. If the edit matches a neighbour, that
            // neighbour merges in below.
            val seg = timeline[index]
            // The runner-up tally described the old label, so it is cleared. For the open row,
            // extendOpen recomputes it on the next frame.
            timeline[index] = seg.copy(chord = chord, runnerUp = null)
            if (wasOpen) { current = chord; altCounts.clear(); openFrames = 0 }
        }
        // Collapse any adjacent segments that now share a chord.
        var i = 1
        // Example: [C, G, C] with G edited to C becomes [C, C, C]. At i=1 the first two merge; i
        // stays at 1 and merges the next pair, leaving a single C that spans all three.
        while (i < timeline.size) {
            if (timeline[i].chord == timeline[i - 1].chord) {
                val a = timeline[i - 1]; val b = timeline[i]
                timeline[i - 1] = a.copy(endMs = b.endMs, runnerUp = null)
                timeline.removeAt(i)
            } else i++
        }
        // Re-link `open` to the new tail so subsequent live frames continue
        // extending the right row.
        if (open >= 0 || (wasOpen && chord != null)) open = timeline.lastIndex
        else if (wasOpen) open = -1
    }

    /**
     * Process one hop. [rms] is used for the hangover (a run of silent frames
     * drops the chord); NaN never counts as silence.
     */
    @Synchronized
    fun update(chroma: FloatArray, rms: Float, frame: Long): TrackerFrame {
        // Timestamp in ms; for example, frame 100 with hopMs 23.2 gives 2320.
        val t = (frame * hopMs).toLong()

        // NaN compares false here, so a NaN rms takes the matching path.
        if (rms < GATE) {
            // Below the gate: don't feed the matcher, but keep a brief
            // hangover so we don't drop the chord on every inter-chord gap.
            silent++
            for (i in 0..11) smooth[i] *= 0.7f
            // The chord is dropped only after 8 consecutive quiet hops, and the open row ends at
            // the 8th one. By then smooth has decayed to 0.7^8 ≈ 6 % of its level, so re-entry
            // starts almost fresh.
            if (silent >= SILENT_FRAMES && current != null) settle(null, t)
            return TrackerFrame(current, null, 0f, smooth.copyOf(), rms)
        }
        silent = 0

        // Subtract part of the running drone estimate so the matcher scores
        // mostly the chord ADDITIONS on top of the static floor.
        for (i in 0..11) {
            // r uses the drone value from before this frame's update. Example: chroma 0.6 and
            // drone 0.4 give r = 0.6 − 0.2 = 0.4; smooth becomes 0.4·old + 0.6·0.4, and the drone
            // then moves 3 % toward 0.6, to 0.406.
            val r = (chroma[i] - drone[i] * DRONE_CUT).coerceAtLeast(0f)
            smooth[i] = SMOOTH_KEEP * smooth[i] + (1 - SMOOTH_KEEP) * r
            // Update the drone with the *raw* incoming chroma.
            drone[i] += DRONE_RATE * (chroma[i] - drone[i])
        }

        var sum = 0f; for (v in chroma) sum += v
        // Frames with no chroma mass skip the key update. Dividing by the sum keeps loud frames
        // from outweighing quiet ones in the key estimate.
        if (sum > 1e-6f) {
            for (i in 0..11) keyProfile[i] = KEY_KEEP * keyProfile[i] + chroma[i] / sum
            keyWeight = KEY_KEEP * keyWeight + 1f
        }

        val manual = manualKey
        // A manual key is the only candidate. Otherwise candidates appear only once the key
        // profile has warmed up, and the list is empty before that.
        val cands = when {
            manual != null -> listOf(manual)
            keyWeight >= KEY_MIN_FRAMES -> Progression.candidateKeysFromChroma(keyProfile)
            else -> emptyList()
        }
        val bias = Progression.biasFor(timeline, cands)
        // Cached so that settle, which receives no bias, can judge the closing segment's minimum
        // length through isPrimary.
        lastBias = bias

        val top = ChordMatcher.best(smooth, bias)
        // A weak frame resets the challenger streak but keeps the current chord and stretches its
        // row, so only silence or a winning challenger ends a chord.
        if (top == null || top.score < MIN_SCORE) {
            candidate = null; candCount = 0
            extendOpen(t)
            return TrackerFrame(current, null, 0f, smooth.copyOf(), rms)
        }
        val cur = current
        // Tally every frame in which the match disagrees with the open segment.
        if (open >= 0) {
            openFrames++
            if (top.chord != cur) altCounts[top.chord] = (altCounts[top.chord] ?: 0) + 1
        }
        if (top.chord == cur) {
            candidate = null; candCount = 0
        } else {
            // Falling back from another chord to the chord the drone alone
            // matches needs a wider margin and a longer streak, since the
            // drone lingers after every change.
            val droneTopChord = ChordMatcher.best(drone)?.chord
            // backToDrone is true when the challenger is the chord that the drone alone matches
            // best, and the current chord is not that chord.
            val backToDrone = cur != null && cur != droneTopChord && top.chord == droneTopChord
            val needMargin = if (backToDrone) 0.08f else HYSTERESIS
            val curScore = if (cur != null) ChordMatcher.score(smooth, cur, bias) else -1f
            // With no current chord, any match above MIN_SCORE starts or extends a streak.
            // Otherwise the challenger must exceed the current chord's score under the same bias
            // by 0.02, or by 0.08 when backToDrone is true.
            if (cur == null || top.score >= curScore + needMargin) {
                if (top.chord == candidate) candCount++
                else { candidate = top.chord; candCount = 1; candStartMs = t }
                // Expected = plain in-key chord. Promote faster for those,
                // hold longer for surprising ones.
                val need = if (isExpected(top.chord, bias)) holdFrames else holdFrames * 2
                // With holdFrames 3, an expected chord needs 3 frames and any other chord needs 6.
                // Returning to the drone chord triples these to 9 or 18.
                val finalNeed = if (backToDrone) need * 3 else need
                // Backdating to candStartMs closes the previous row at the moment the streak
                // began.
                if (candCount >= finalNeed) settle(top.chord, candStartMs)
            }
            // A non-convincing challenger resets the candidate streak.
            else {
                // A frame where the current chord wins also resets the streak, so the frames must
                // be consecutive.
                candidate = null; candCount = 0
            }
        }
        extendOpen(t)
        // The copy keeps later frames from changing what the caller holds.
        return TrackerFrame(current, top.chord, top.score, smooth.copyOf(), rms)
    }

    /** True if the most recent key bias favours this chord. */
    private fun isPrimary(c: Chord): Boolean = lastBias.of(c) >= 1.06f

    /** True for a major or minor chord that the key bias doesn't penalise.
     *  Such chords are promoted after [holdFrames]; others need twice as long. */
    private fun isExpected(c: Chord, bias: ChordMatcher.Bias): Boolean =
        (c.type == ChordType.MAJOR || c.type == ChordType.MINOR) && bias.of(c) >= 1f

    /** Keep the currently-open segment's end time and runner-up label up to date. */
    private fun extendOpen(t: Long) {
        // Runs on every frame that has an open row, so its end time trails the newest frame and
        // its runner-up reflects the tally so far.
        if (open >= 0) timeline[open] = timeline[open].copy(endMs = t, runnerUp = runnerUp())
    }

    /** Most-frequent challenger if it topped a non-trivial share of this
     *  segment's frames, else null. */
    private fun runnerUp(): Chord? {
        val top = altCounts.entries.maxByOrNull { it.value } ?: return null
        // Example: with openFrames 20, a rival that won 5 frames passes (5 ≥ 4 and 5 ≥ 20·0.25),
        // while one that won 4 frames fails the share test.
        return if (top.value >= ALT_MIN_FRAMES && top.value >= openFrames * ALT_MIN_SHARE) top.key else null
    }

    /**
     * Closes the open row at startMs and opens a row for chord, or leaves nothing open when chord
     * is null.
     */
    private fun settle(chord: Chord?, startMs: Long) {
        if (open >= 0) {
            // Close the open segment at the new chord's start.
            val seg = timeline[open].copy(endMs = startMs)
            timeline[open] = seg
            // Drop segments that were held too briefly.
            val minMs = if (isPrimary(seg.chord)) MIN_SEGMENT_MS else MIN_OTHER_SEGMENT_MS
            // After a short row is dropped, the previous row can end up as the tail; if it has the
            // same chord as the new one, it is reopened below instead of duplicated.
            if (seg.durationMs < minMs) timeline.removeAt(open)
            open = -1
        }
        // Fresh segment: reset both the candidate streak and the runner-up tally.
        altCounts.clear(); openFrames = 0
        current = chord; candidate = null; candCount = 0
        if (chord != null) {
            val last = timeline.lastOrNull()
            if (last != null && last.chord == chord) {
                // The reopened row keeps its old end until the next extendOpen call moves it
                // forward.
                open = timeline.lastIndex // we walked back onto the same chord — keep going
            } else {
                timeline += Segment(chord, startMs, startMs)
                open = timeline.lastIndex
                // Removing the head shifts every index down by one, so open is decremented to stay
                // on the tail.
                if (timeline.size > MAX_SEGMENTS) { timeline.removeAt(0); open-- }
            }
        }
    }

    companion object {
        /** Weight of the previous smoothed chroma in each frame's update. */
        const val SMOOTH_KEEP = 0.4f
        // Drop a closed segment that was held less than this.
        const val MIN_SEGMENT_MS = 1100L
        // Minimum duration for chords outside the key's favoured set.
        const val MIN_OTHER_SEGMENT_MS = 1100L
        // Absolute floor for emitting any chord at all. Below this we treat
        // the frame like silence.
        const val MIN_SCORE = 0.72f
        const val ALT_MIN_FRAMES = 4   // rules out single-window noise peaks
        const val ALT_MIN_SHARE = 0.25f // and ≥ 25 % of the segment, so a one-off blip isn't promoted
        /** RMS below which a hop counts as silence and the hangover timer ticks. */
        const val GATE = 0.012f
        /** Score margin a challenger must beat the current chord by. */
        const val HYSTERESIS = 0.02f
        /** Hops of below-[GATE] before hangover gives up. */
        const val SILENT_FRAMES = 8
        /** Slow-drone estimator: each frame the drone chroma moves this
         *  fraction of the way toward the raw incoming chroma. */
        const val DRONE_RATE = 0.03f
        /** Fraction of the drone subtracted before matching. */
        const val DRONE_CUT = 0.5f
        /** Chroma mass before we trust the running key estimate. */
        const val KEY_MIN_FRAMES = 40f
        /**
         * Per-frame decay of keyProfile and keyWeight; the weight can never exceed 1 / (1 − 0.995)
         * = 200.
         */
        const val KEY_KEEP = 0.995f
        /** Maximum number of segments kept in the live timeline; the oldest
         *  roll off first. */
        const val MAX_SEGMENTS = 400
    }
}
