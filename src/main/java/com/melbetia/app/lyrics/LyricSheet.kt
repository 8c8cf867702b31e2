/*
 * Builds a chord-over-lyric text sheet in four steps: clean trims and filters the words and sorts
 * them by time, lines groups the sorted words, build assigns each chord by its timestamp to a
 * line, an intro block or a row below a line, and render places a line's chords at the columns of
 * the words sung when they land. lines depends on clean having run first, because it assumes
 * ascending start times and non-empty text. When there are words, the sheet always ends with
 * exactly one newline.
 */
package com.melbetia.app.lyrics

/**
 * Turns transcribed [HeardWord]s plus chord detections into a lyric sheet — chords on their own
 * line above the words they fall over — as plain monospace text.
 *
 * Chord columns come from word TIMING rather than characters: each word carries a timestamp, so
 * chord → the word sung at that moment → that word's column on the chord line. Each word sits
 * directly beneath its chord. A chord between lines appears inserted between them.
 *
 * Lines come from line-start flags, long pauses and a maximum word count; punctuation only ends a
 * line once it already holds a few words, so short hedges ("Oh,") don't become lines of their own.
 */
object LyricSheet {

    /** Words needed on a line before trailing punctuation may end it. */
    private const val MIN_WORDS_BEFORE_PUNCT_BREAK = 3

    /** Longest line, in words, before a new one is started. */
    private const val MAX_WORDS_PER_LINE = 8

    /** Begin a new line when a word starts this many seconds after the previous one. */
    private const val LINE_GAP = 1.6f

    /** A pause this long between lines separates them with a blank line. */
    private const val VERSE_GAP = 5f

    /** A chord this many seconds before a line's first word still belongs to that line. */
    private const val LEAD = 0.4f

    /** A chord this many seconds after a line's last word goes on its own line below it. */
    private const val TAIL = 2.5f

    /** Bracketed and parenthesized cues, tokens starting with ♪ or *, and ♪ symbols alone. */
    private val NOT_LYRICS = Regex("""^[\[(♪*].*|^[♪\s]+$""")

    /** Trim words, drop empty and non-lyric tokens, and sort by start time. */
    fun clean(words: List<HeardWord>): List<HeardWord> = words
        .map { it.copy(text = it.text.trim()) }
        .filter { it.text.isNotEmpty() && !NOT_LYRICS.matches(it.text) }
        .sortedBy { it.startSec }

    /** Group words into lines: a new line at a line-start flag, a pause, a line cap, or ending punctuation. */
    fun lines(words: List<HeardWord>): List<List<HeardWord>> {
        // Each word either opens a new list or joins the last one, and no list is ever removed, so
        // current is null only for the first word.
        val out = mutableListOf<MutableList<HeardWord>>()
        for (word in words) {
            val current = out.lastOrNull()
            val prev = current?.last()

            // The null check short-circuits first, so prev is set in the later tests. Gaps are
            // measured start to start: words at 0.0, 0.5 and 2.5 s split before 2.5, since 2.0 >
            // 1.6. The punctuation test looks at the previous word before the new one is added, so
            // "Oh," alone never ends a line, but a third word ending in a comma does.
            val newLine = current == null || word.lineStart ||
                    word.startSec - prev!!.startSec > LINE_GAP ||
                    current.size >= MAX_WORDS_PER_LINE ||
                    (current.size >= MIN_WORDS_BEFORE_PUNCT_BREAK &&
                            prev.text.last() in ".?!,;")
            if (newLine) out.add(mutableListOf(word)) else current!!.add(word)
        }
        return out
    }

    /**
     * Returns "" when there are neither words nor chords, and only the chord names when no lyric
     * survives clean; otherwise it returns the full sheet.
     */
    fun build(heard: List<HeardWord>, chords: List<ChordAt>): String {
        val words = clean(heard)
        val ch = chords.sortedBy { it.sec }
        // There are no words to align to, so the chords are joined by two spaces on one line with
        // no trailing newline.
        if (words.isEmpty()) return if (ch.isEmpty()) "" else ch.joinToString("  ") { it.name }

        val lineList = lines(words)
        val starts = lineList.map { it.first().startSec }

        // Attach each chord to the line sounding at its moment; chords before any vocal go on top,
        // and chords ringing well after a line's last word go on their own line beneath its lyric.
        val perLine = List(lineList.size) { mutableListOf<ChordAt>() }
        val intro = mutableListOf<ChordAt>()
        val gapAfter = List(lineList.size) { mutableListOf<ChordAt>() }
        for (c in ch) {
            var i = -1
            // Because starts ascend, this keeps the latest line whose start minus LEAD is at or
            // before the chord. With lines at 10.0 and 14.0 s, a chord at 13.7 goes to the second
            // line (13.6 ≤ 13.7), and one at 9.5 matches none and becomes intro.
            for (k in lineList.indices) if (starts[k] - LEAD <= c.sec) i = k
            when {
                i < 0 -> intro.add(c)
                // With the line's last word at 20.0 s, a chord at 22.6 exceeds 22.5 and prints on
                // its own row under that line.
                c.sec > lineList[i].last().startSec + TAIL -> gapAfter[i].add(c)
                else -> perLine[i].add(c)
            }
        }

        val sb = StringBuilder()
        // Chords heard before any vocal come first, followed by a blank line.
        if (intro.isNotEmpty()) sb.append(intro.joinToString("  ") { it.name }).append("\n\n")

        for (i in lineList.indices) {
            sb.append(render(lineList[i], perLine[i]))
            if (gapAfter[i].isNotEmpty()) sb.append("\n").append(gapAfter[i].joinToString("  ") { it.name })

            // A verse gap or an orphan chord line earns a blank line before the next block.
            val next = lineList.getOrNull(i + 1) ?: break
            // The pause is measured from the last word's start to the next line's first start, so
            // 5.2 s gives a blank line and 4.9 s does not.
            val verseGap = next.first().startSec - lineList[i].last().startSec > VERSE_GAP
            sb.append(if (verseGap || gapAfter[i].isNotEmpty()) "\n\n" else "\n")
        }
        // Trailing whitespace is stripped and exactly one newline is added back.
        return sb.toString().trimEnd() + "\n"
    }

    /** One line, with its chords printed on a chord line directly above it. */
    private fun render(line: List<HeardWord>, chords: List<ChordAt>): String {
        // Column where each word starts, and the lyric line itself with single spaces between.
        val cols = IntArray(line.size)
        var col = 0
        // A word's column is the length of the earlier words plus one per space. "Hey you" gives
        // columns 0 and 4.
        for ((k, w) in line.withIndex()) { cols[k] = col; col += w.text.length + 1 }
        val lyric = line.joinToString(" ") { it.text }
        if (chords.isEmpty()) return lyric

        val chordLine = StringBuilder()
        for (c in chords) {
            // The word being sung when the chord lands, leaning to the next word if it arrives in
            // the instant before the syllable does.
            var k = line.indexOfLast { it.startSec <= c.sec }.coerceAtLeast(0)
            val next = line.getOrNull(k + 1)
            // The chord moves to the next word only when that word starts within LEAD after it and
            // is nearer than the current word's start. Current word at 3.0 and next at 3.3: a
            // chord at 3.1 stays (0.2 is not below 0.1), and a chord at 3.2 moves (0.1 < 0.2).
            if (next != null && next.startSec - c.sec <= LEAD && next.startSec - c.sec < c.sec - line[k].startSec) k++
            // Snap to the word's column, but never overprint the chord before it.
            val want = cols[k]
            // Chords keep one space between them even if that pushes them past their word. "Am7"
            // at column 0 followed by a chord wanting column 2 lands at column 4.
            val at = maxOf(want, if (chordLine.isEmpty()) 0 else chordLine.length + 1)
            while (chordLine.length < at) chordLine.append(' ')
            chordLine.append(c.name)
        }
        return "$chordLine\n$lyric"
    }
}
