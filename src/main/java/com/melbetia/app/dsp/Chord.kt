/*
 * A chord as a root pitch class and a ChordType. It gives its pitch classes and its name, and
 * parses a name back, reading sharps and flats alike, since saved tunes store chords by name only.
 */
package com.melbetia.app.dsp

/** A chord: [root] is a pitch class 0..11 (C = 0) and [type] its quality. */
data class Chord(val root: Int, val type: ChordType) {

    /** Pitch classes sounded, from the type's intervals; e.g. A minor (9) gives 9, 0, 4. */
    val tones: List<Int> get() = type.intervals.map { (root + it) % 12 }

    /** Root name plus the type's suffix, e.g. "F#7", "Bbmaj7", "Em". */
    val name: String get() = NAMES[root] + type.suffix

    companion object {
        // The usual spellings: sharps for C#, F#, flats for Eb, Ab, Bb.
        private val NAMES = arrayOf("C", "C#", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B")
        private val LETTERS =
            mapOf('C' to 0, 'D' to 2, 'E' to 4, 'F' to 5, 'G' to 7, 'A' to 9, 'B' to 11)

        /**
         * Reads a name that [name] gives, or the same chord spelled with the other accidental
         * ("Db" is C#); null for text that names no chord.
         */
        fun parse(text: String): Chord? {
            val s = text.trim()
            var root = LETTERS[s.firstOrNull() ?: return null] ?: return null
            var rest = s.substring(1)
            // Example: "Ebmaj7" lowers E to 3 and leaves "maj7"; "Cb" wraps round to 11.
            when (rest.firstOrNull()) {
                '#' -> { root += 1; rest = rest.substring(1) }
                'b' -> { root += 11; rest = rest.substring(1) }
            }
            val type = ChordType.entries.firstOrNull { it.suffix == rest } ?: return null
            return Chord(root % 12, type)
        }
    }
}
