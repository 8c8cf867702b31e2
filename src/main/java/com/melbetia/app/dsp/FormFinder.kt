/*
 * Finds the A/B form of a chord sequence: it cuts the chords into equal blocks, labels each
 * distinct block A, B, C… in order of first appearance, and keeps the block length whose form is
 * written most briefly, or none when no form is briefer than the plain sequence.
 */
package com.melbetia.app.dsp

/** Section finder for a detected chord sequence. */
object FormFinder {

    /** A form: [sections] by label, the labels in play [order], and a [partial] tail left over. */
    data class Form(
        val sections: Map<Char, List<Chord>>,
        val order: List<Char>,
        val partial: List<Chord>,
    )

    /** The form of [chords], or null when nothing repeats enough to shorten it. */
    fun analyze(chords: List<Chord>): Form? {
        var best: Form? = null
        // The plain sequence costs its chords plus one order token.
        var bestCost = chords.size + 1
        for (len in 2..chords.size / 2) {
            val blocks = chords.chunked(len)
            val whole = if (blocks.last().size < len) blocks.dropLast(1) else blocks
            val partial = if (whole.size < blocks.size) blocks.last() else emptyList()
            val distinct = whole.distinct()
            if (distinct.size > 26) continue
            // Cost = chords written in sections and tail + order tokens. Example: four blocks
            // A A B A of 4 chords cost 8 + 4 = 12 against 17 for the plain 16 chords.
            val cost = distinct.size * len + whole.size +
                if (partial.isEmpty()) 0 else partial.size + 1
            if (cost < bestCost) {
                bestCost = cost
                best = Form(
                    distinct.withIndex().associate { ('A' + it.index) to it.value },
                    whole.map { 'A' + distinct.indexOf(it) },
                    partial,
                )
            }
        }
        return best
    }
}
