/*
 * Estimates the key of a chord progression or a chroma profile, names chords as roman numerals
 * within a key, and builds a multiplicative bias for ChordMatcher. The chord-based estimate scores
 * all 24 major and minor keys by how many chord tones fall in each scale, weighted by segment
 * duration. The chroma-based estimates correlate the profile against rotated Krumhansl-Kessler
 * profiles. biasFor combines a bonus for chords already seen with the best keyBonus over the
 * likely keys. Keys come from estimateKey when the caller passes none, but callers can also pass
 * candidateKeysFromChroma results.
 */
package com.melbetia.app.dsp

import kotlin.math.sqrt

/**
 * Key estimation, roman numerals and context bias for chord progressions.
 */
object Progression {

    /**
     * Semitone offsets from the tonic. The membership tests below first reduce each pitch class
     * into 0..11 relative to the tonic.
     */
    private val MAJOR_SCALE = setOf(0, 2, 4, 5, 7, 9, 11)
    private val MINOR_SCALE = setOf(0, 2, 3, 5, 7, 8, 10)

    /**
     * Krumhansl-Kessler major/minor key profiles. Degrees are indexed by semitone offset from the
     * tonic, so the tonic is index 0.
     */
    private val KK_MAJOR = floatArrayOf(6.35f, 2.23f, 3.48f, 2.33f, 4.38f, 4.09f, 2.52f, 5.19f, 2.39f, 3.66f, 2.29f, 2.88f)
    private val KK_MINOR = floatArrayOf(6.33f, 2.68f, 3.52f, 5.38f, 2.6f, 3.53f, 2.54f, 4.75f, 3.98f, 2.69f, 3.34f, 3.17f)

    /**
     * Best-matching key over a progression, or null for under minSegments (too short to judge
     * — single chords score "in key" against every key and would just echo detections back).
     */
    fun estimateKey(segments: List<Segment>, minSegments: Int = 3): Key? {
        if (segments.size < minSegments) return null
        var best: Key? = null
        var bestScore = 0.0
        // Tries all 24 keys. Because bestScore starts at 0, a key is chosen only if it scores
        // above zero.
        for (tonic in 0..11) for (minor in listOf(false, true)) {
            val scale = if (minor) MINOR_SCALE else MAJOR_SCALE
            var score = 0.0
            for (s in segments) {
                // The 300 ms floor gives very short segments some weight and keeps zero or
                // negative durations from cancelling scores out.
                val d = s.durationMs.coerceAtLeast(300).toDouble()
                val pcs = s.chord.tones
                // Example: tone 2 in tonic 7 gives (2-7+12)%12 = 7, which is in MAJOR_SCALE, so it
                // counts as in key.
                val inKey = pcs.count { ((it - tonic + 12) % 12) in scale }
                // Adds the segment's duration times the fraction of its tones in the scale. A C
                // major triad (0, 4, 7) in G major maps to offsets 5, 9 and 0, so it adds the full
                // d.
                score += d * inKey / pcs.size
                val rel = ((s.chord.root - tonic) + 12) % 12
                val q = s.chord.type
                val minorish = q == ChordType.MINOR || q == ChordType.MIN7
                if (rel == 0 && minorish == minor) score += d * 0.5     // strong: chord is its key's tonic/home
                if (rel == 7 && !minorish) score += d * 0.25            // major chord on the fifth
            }
            // The comparison is strict, so on a tie the earlier key in loop order wins: lower
            // tonic first, and major before minor.
            if (score > bestScore) { bestScore = score; best = Key(tonic, minor) }
        }
        return best
    }

    private val NUMERALS = arrayOf("I", "bII", "II", "bIII", "III", "IV", "bV", "V", "bVI", "VI", "bVII", "VII")

    /** Roman numeral of `chord` relative to `key` (upper = major, lower = minor/diminished). */
    fun roman(chord: Chord, key: Key): String {
        // Example: root 2 in key tonic 7 gives (2-7+12)%12 = 7, which is "V". A MIN7 chord there
        // becomes "v7".
        var r = NUMERALS[((chord.root - key.tonic) + 12) % 12]
        // The when covers every ChordType with no else branch, so a new chord type needs its own
        // branch here.
        r = when (chord.type) {
            ChordType.MAJOR -> r
            ChordType.MINOR -> r.lowercase()
            ChordType.DOM7 -> "${r}7"
            ChordType.MIN7 -> "${r.lowercase()}7"
            ChordType.MAJ7 -> "${r}maj7"
            ChordType.SUS4 -> "${r}sus4"
            ChordType.SUS2 -> "${r}sus2"
            ChordType.DIM -> "${r.lowercase()}°"
        }
        return r
    }

    /**
     * Context bias for the matcher: chords already in the progression get a small bonus, and so
     * do chords diatonic to any of the likely keys; chords outside every likely key get a small
     * penalty. Modest margins only.
     */
    fun biasFor(segments: List<Segment>, knownKeys: List<Key> = emptyList()): ChordMatcher.Bias {
        // Without known keys this accepts two segments instead of the default three. If
        // estimateKey still returns null, only the seen-chord bonus applies.
        val keys = if (knownKeys.isEmpty()) listOfNotNull(estimateKey(segments, 2)) else knownKeys
        val seen = segments.map { it.chord }.toSet()
        return ChordMatcher.Bias { c ->
            var m = if (c in seen) 1.03f else 1f
            // Uses the most favourable likely key. Example: a seen tonic major chord gets 1.03 ×
            // 1.06 ≈ 1.092, and an unseen chord outside every key gets 0.96.
            if (keys.isNotEmpty()) m *= keys.maxOf { k -> keyBonus(c, k) }
            m
        }
    }

    private fun keyBonus(c: Chord, k: Key): Float {
        val rel = ((c.root - k.tonic) + 12) % 12
        val q = c.type
        // Only MINOR and MIN7 count as minor, so DIM, SUS and the major-family types are all
        // treated as not minor.
        val minorish = q == ChordType.MINOR || q == ChordType.MIN7
        // Branches are checked top to bottom, and the first match decides the factor.
        return when {
            !k.minor && rel == 0 && !minorish -> 1.06f   // tonic major
            !k.minor && rel == 5 && !minorish -> 1.06f   // IV
            !k.minor && rel == 7 && !minorish -> 1.06f   // V
            !k.minor && rel == 9 && minorish -> 1.035f   // vi
            !k.minor && rel == 2 && minorish -> 1.035f   // ii
            k.minor && rel == 0 && minorish -> 1.06f     // tonic minor
            k.minor && rel == 5 && minorish -> 1.06f     // iv
            k.minor && rel == 7 -> 1.06f                 // V or v, any quality
            k.minor && rel == 3 && !minorish -> 1.035f   // III
            k.minor && rel == 8 && !minorish -> 1.035f   // VI
            k.minor && rel == 10 && !minorish -> 1.035f  // VII
            !k.minor && minorish && rel == 4 -> 1.01f    // iii — mildest
            else -> 0.96f                                // diatonic to no likely key
        }
    }

    /**
     * Key estimate from a chroma profile: Pearson-correlate it against all 24 rotated
     * Krumhansl-Kessler tonal profiles and take the best. Returns null only for an
     * essentially-silent profile; a flat profile still returns *some* key at ~0 correlation.
     */
    fun estimateKeyFromChroma(profile: FloatArray): Key? {
        // The mean is subtracted below, so overall loudness does not change the correlation, only
        // the shape of the profile.
        if (profile.sum() < 1e-6f) return null
        val mean = profile.sum() / 12f
        var best: Key? = null
        var bestR = -2f
        for (tonic in 0..11) for (minor in listOf(false, true)) {
            val ref = if (minor) KK_MINOR else KK_MAJOR
            val refMean = ref.sum() / 12f
            var num = 0f; var dp = 0f; var dr = 0f
            for (i in 0 until 12) {
                // Rotation lines profile[(tonic+i)%12] up with ref[i]. For tonic 9, i=0 reads
                // profile[9] against the tonic weight.
                val p = profile[(tonic + i) % 12] - mean
                val r = ref[i] - refMean
                num += p * r; dp += p * p; dr += r * r
            }
            // A zero-variance side gives r = 0. bestR starts below any possible correlation, so a
            // non-silent profile always yields a key.
            val r = if (dp > 0f && dr > 0f) num / sqrt(dp * dr) else 0f
            if (r > bestR) { bestR = r; best = Key(tonic, minor) }
        }
        return best
    }

    /** Correlation tolerance for [candidateKeysFromChroma]: within this of the top candidate
     *  counts as "close". */
    private const val KEY_CLOSE = 0.06f

    /**
     * Up to three keys whose KK correlation is within [KEY_CLOSE] of the best, so callers can keep
     * a small set of plausible keys and let the chord context break the tie. Never empty for a
     * non-silent profile.
     */
    fun candidateKeysFromChroma(profile: FloatArray): List<Key> {
        // Uses the same correlation as estimateKeyFromChroma, so the two must change together to
        // stay consistent.
        val scored = mutableListOf<Pair<Float, Key>>()
        if (profile.sum() < 1e-6f) return emptyList()
        val mean = profile.sum() / 12f
        for (tonic in 0..11) for (minor in listOf(false, true)) {
            val ref = if (minor) KK_MINOR else KK_MAJOR
            val refMean = ref.sum() / 12f
            var num = 0f; var dp = 0f; var dr = 0f
            for (i in 0 until 12) {
                val p = profile[(tonic + i) % 12] - mean
                val r = ref[i] - refMean
                num += p * r; dp += p * p; dr += r * r
            }
            val r = if (dp > 0f && dr > 0f) num / sqrt(dp * dr) else 0f
            scored += r to Key(tonic, minor)
        }
        // The sort is stable and the loop order matches, so the first entry is the key that
        // estimateKeyFromChroma returns.
        scored.sortByDescending { it.first }
        val top = scored.first().first
        // Example: a top score of 0.80 keeps keys scoring at least 0.74, best first, at most
        // three.
        return scored.filter { it.first >= top - KEY_CLOSE }.take(3).map { it.second }
    }
}
