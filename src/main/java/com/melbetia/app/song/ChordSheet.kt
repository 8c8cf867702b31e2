/*
 * Converts plain-text chord sheets into `SheetLine` rows of column-placed chords plus lyric text,
 * and renders them back to aligned text. `parse` normalises tabs and carriage returns, collapses
 * double spacing with `undouble`, and expands `[Am]` inline chords with `expandInline`. It then
 * pairs each chord line with the lyric line right below it. `chordText` turns placed chords back
 * into a padded string, and the alignment, dedent and transposition helpers all read or write
 * those column positions. The object holds only immutable regexes and lookup tables, so calls
 * share no mutable state.
 */
package com.melbetia.app.song

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Aligned chord+lyric layout:
 *
 *       Am      Em7          ← line of chords
 *     Under the bridge lies submission  ← lyric line below
 *
 * Parsing, column alignment, transposition and fixed-pitch rendering of chord sheets.
 * `[Am]`-style inline chords are expanded into a chord line above the cleaned lyric.
 */
object ChordSheet {

    // Dialect-agnostic: Am Em7 Cmaj7 A#m Bb Csus4 Dm7/G F#7 C#dim Em7b5
    private val chordRe = "^[A-G][#b]?(maj|min|dim|aug|sus|add|m|M)?\\d*(sus\\d?|add\\d+|[#b]?\\d+)*(/[A-G][#b]?)?$".toRegex()

    // Annotations that live on chord lines without pitches (beats, repeats, no-chord, bars)
    private val markerRe = "^(-+|\\||\\|\\||/|\\(?\\d+x\\)?|x\\d+|\\+|N\\.?C\\.?|\\.+|[-–—]+>?)$".toRegex(RegexOption.IGNORE_CASE)

    /**
     * Each match's `range.first` serves as a chord's column, so a token's character offset in the
     * line is its horizontal position.
     */
    private val tokenRe = "\\S+".toRegex()
    /**
     * Captures bracket contents that have no spaces or closing bracket; callers still require
     * `isChord`, so labels like `[Chorus]` are left in the text.
     */
    private val inlineRe = "\\[([^\\]\\s]+)\\]".toRegex()

    /** Result of [stripJunk]: the kept text and how many non-blank lines were dropped above and below. */
    data class Stripped(val text: String, val removedTop: Int, val removedBottom: Int)

    /** Proportional glyph widths in em; unknown glyphs fall back to .556. */
    private val widths: Map<Char, Float> = buildMap {
        // Pairs characters with widths by position; `zip` stops at the shorter side, so any
        // unmatched character or width is ignored.
        fun row(s: String, vararg w: Float) = s.toList().zip(w.toList()).forEach { (c, v) -> put(c, v) }
        row("abcdefghijklmnopqrstuvwxyz",
            .556f, .556f, .500f, .556f, .556f, .278f, .556f, .556f, .222f, .222f,
            .500f, .222f, .833f, .556f, .556f, .556f, .556f, .333f, .500f, .278f,
            .556f, .500f, .722f, .500f, .500f, .500f)
        row("ABCDEFGHIJKLMNOPQRSTUVWXYZ",
            .667f, .667f, .722f, .722f, .667f, .611f, .778f, .722f, .278f, .500f,
            .667f, .556f, .833f, .722f, .778f, .667f, .778f, .722f, .667f, .611f,
            .722f, .667f, .944f, .667f, .667f, .611f)
        row(" .,'\"-()’…!?:;/+#",
            .278f, .278f, .278f, .191f, .355f, .333f, .333f, .333f, .222f, 1.0f,
            .278f, .556f, .278f, .278f, .278f, .584f, .556f)
        "0123456789".forEach { put(it, .556f) }
    }

    private fun em(c: Char): Float = widths[c] ?: .556f

    /** True when at least half of the (at least four) lyric lines carry bare chord tokens between their words. */
    fun looksBareInline(body: String): Boolean {
        val lines = body.split("\n").filter { it.isNotBlank() && !isChordLine(it) }
        if (lines.size < 4) return false
        // Chord lines were filtered out above, so only lyric lines vote; with 5 lyric lines, 3
        // carrying a chord gives 6 >= 5 and returns true.
        return lines.count { line -> line.trim().split(" +".toRegex()).any { isChord(it) } } * 2 >= lines.size
    }

    /** Lyric lines with bare chords between words or hyphen-joined inside them ("Wo-Am-rd")
     *  become a chord line above the cleaned lyric. */
    fun fromBareInline(body: String): String {
        val out = mutableListOf<String>()
        for (line in body.replace("\r", "").split("\n")) {
            if (line.isBlank() || isChordLine(line)) { out += line; continue }
            val lyric = StringBuilder()
            val chords = mutableListOf<Placed>()
            val pending = mutableListOf<String>()
            for (tok in line.trim().split(" +".toRegex())) {
                if (isChord(tok)) { pending += tok; continue }
                // The separating space is appended before pending chords are placed, so those
                // chords land on the first letter of the next word.
                if (lyric.isNotEmpty()) lyric.append(' ')
                pending.forEach { chords += Placed(lyric.length, it) }; pending.clear()
                val parts = tok.split("-")
                // A chord can only hide inside a word as a middle part, which needs at least three
                // hyphen parts; "Wo-rd" is kept as it is.
                if (parts.size < 3) { lyric.append(tok); continue }
                val word = StringBuilder(parts[0])
                val wordStart = lyric.length
                var dropped = false
                for (i in 1 until parts.size) {
                    val p = parts[i]
                    // The final part is never taken as a chord. For "Wo-Am-rd", Am sits at
                    // `wordStart + 2` and "rd" joins without a hyphen, giving "Word".
                    if (i < parts.size - 1 && isChord(p)) {
                        chords += Placed(wordStart + word.length, p)
                        dropped = true
                    } else {
                        // The hyphen is restored only when the previous part was real text, so
                        // "well-Am-known-ish" becomes "wellknown-ish".
                        if (!dropped) word.append('-')
                        word.append(p); dropped = false
                    }
                }
                lyric.append(word)
            }
            // Lines with no chords at all are copied unchanged, keeping their original spacing.
            if (chords.isEmpty() && pending.isEmpty()) { out += line; continue }
            // Chords after the last word sit one column past the end of the lyric.
            pending.forEach { chords += Placed(lyric.length + 1, it) }
            out += chordText(SheetLine(chords, ""))
            if (lyric.isNotBlank()) out += lyric.toString()
        }
        return out.joinToString("\n")
    }

    /** True for `[Am]`-style inline chords. */
    fun hasInline(body: String): Boolean = inlineRe.findAll(body).any { isChord(it.groupValues[1]) }

    fun expandInline(lines: List<String>): List<String> {
        val out = mutableListOf<String>()
        for (line in lines) {
            // Only bracketed tokens that pass `isChord` are treated as chords.
            val hits = inlineRe.findAll(line).filter { isChord(it.groupValues[1]) }.toList()
            if (hits.isEmpty()) { out.add(line); continue }
            val lyric = StringBuilder()
            val chords = mutableListOf<Placed>()
            var last = 0
            for (m in hits) {
                lyric.append(line, last, m.range.first)
                // The column is the lyric length after the brackets are removed. "Hel[Am]lo
                // [G]world" yields "Hello world" with Am at 3 and G at 6.
                chords.add(Placed(lyric.length, m.groupValues[1]))
                last = m.range.last + 1
            }
            lyric.append(line, last, line.length)
            out.add(chordText(SheetLine(chords, "")))
            val text = lyric.toString().trimEnd()
            // A line that held only inline chords produces just the chord line.
            if (text.isNotBlank()) out.add(text)
        }
        return out
    }

    /**
     * The match is anchored on both ends, so a token with trailing punctuation such as "Am," is
     * not a chord.
     */
    fun isChord(token: String): Boolean = chordRe.matches(token)

    fun isChordLine(line: String): Boolean {
        val tokens = tokenRe.findAll(line).map { it.value }.toList()
        // Markers may appear, but at least one real chord is required, so a line of only bars or
        // "N.C." counts as lyric.
        return tokens.isNotEmpty() && tokens.all { isChord(it) || markerRe.matches(it) } && tokens.any(::isChord)
    }

    /** Collapses double-spaced pastes (each content line followed by a blank) back to single spacing. */
    fun undouble(lines: List<String>): List<String> {
        // Whitespace-only lines are normalised to "" so the blank checks below compare them
        // exactly.
        val l = lines.map { if (it.isBlank()) "" else it }
        val content = l.count { it.isNotEmpty() }
        val collapsed = l.indices.count { l[it].isNotEmpty() && l.getOrNull(it + 1)?.isEmpty() == true }
        // Collapsing needs at least 4 content lines, with at least 80% of them followed by a
        // blank; 5 content lines with 4 followed gives 4 >= 4.0.
        if (content < 4 || collapsed < content * .8) return lines
        val out = mutableListOf<String>()
        var i = 0
        while (i < l.size) {
            out += l[i]
            // Only one blank is skipped after a content line, so a run of two blanks still leaves
            // one paragraph break.
            if (l[i].isNotEmpty() && l.getOrNull(i + 1)?.isEmpty() == true) i++
            i++
        }
        return out
    }

    /** Keeps the song block (from the first two chord/lyric pairs through the last chord line and
     *  its lyric paragraph) and counts the non-blank lines dropped above and below it. */
    fun stripJunk(body: String): Stripped {
        val lines = body.replace("\r", "").split("\n")
        val chordy = lines.map { isChordLine(it) }
        fun lyricAt(i: Int) = i in lines.indices && lines[i].isNotBlank() && !chordy[i]
        // The song starts at the first chord, lyric, chord, lyric run; stopping the range at `size
        // - 3` keeps `it + 3` in bounds.
        val firstSong = (0 until lines.size - 3).firstOrNull {
            chordy[it] && lyricAt(it + 1) &&
                it + 2 < lines.size && chordy[it + 2] && lyricAt(it + 3)
        } ?: return Stripped(body, 0, 0)
        var top = firstSong
        // A bracketed header directly above the first chord line, such as "[Verse]", is kept with
        // the song.
        if (lines.getOrNull(top - 1)?.trim()?.let { it.startsWith("[") && it.endsWith("]") } == true) top--
        // keep only content that belongs to the song block
        val lastChord = lines.indices.last { chordy[it] }
        var bottom = if (lyricAt(lastChord + 1)) lastChord + 1 else lastChord
        // The block extends through every following non-blank line, so the last chord's whole
        // paragraph is kept.
        while (bottom + 1 < lines.size && !lines[bottom + 1].isBlank()) bottom++
        val kept = lines.subList(top, bottom + 1).toMutableList()
        val removedTop = lines.subList(0, top).count { it.isNotBlank() }
        val removedBottom = lines.subList(bottom + 1, lines.size).count { it.isNotBlank() }
        while (kept.isNotEmpty() && kept.last().isBlank()) kept.removeAt(kept.lastIndex)
        return Stripped(kept.joinToString("\n"), removedTop, removedBottom)
    }

    fun parse(body: String): List<SheetLine> {
        // Tabs become four spaces before columns are measured, so chord offsets and lyric offsets
        // use the same units.
        val lines = expandInline(undouble(body.replace("\t", "    ").replace("\r", "").split("\n")))
        val out = mutableListOf<SheetLine>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            if (!isChordLine(line)) { out += SheetLine(emptyList(), line.trimEnd()); i++; continue }
            val chords = tokenRe.findAll(line).map { Placed(it.range.first, it.value) }.toList()
            val next = lines.getOrNull(i + 1)
            // A chord line takes the next line as its lyric only when that line is non-blank and
            // not itself chords; otherwise its text is empty.
            if (next != null && next.isNotBlank() && !isChordLine(next))
                { out += SheetLine(chords, next.trimEnd()); i += 2 }
            else
                { out += SheetLine(chords, ""); i++ }
        }
        return out
    }

    /** Re-aligns chord columns measured in proportional glyph widths onto monospace lyric columns. */
    fun fromProportional(body: String): String = parse(body).flatMap { line ->
        if (line.chords.isEmpty()) return@flatMap listOf(line.text)
        // Lines with chords but no lyric have nothing to re-measure, so they are only re-rendered.
        if (line.text.isEmpty()) return@flatMap listOf(chordText(line))
        val symbols = chordText(line)
        // cumulative em-width at the left edge of each lyric column
        val edge = FloatArray(line.text.length + 1)
        // `edge[i]` is the em-width of the first `i` lyric characters, a prefix sum over `em`.
        for (i in line.text.indices) edge[i + 1] = edge[i] + em(line.text[i])
        var last = -1
        val realigned = line.chords.map { p ->
            val w = symbols.substring(0, p.col).sumOf { em(it).toDouble() }.toFloat()
            // Past the lyric's end, the extra width is turned into characters. With `edge.last()`
            // = 10.0 and `w` = 11.1, 1.1 / .55 rounds to 2, giving column length + 2.
            val c = if (w > edge.last()) line.text.length + ((w - edge.last()) / ONE_CHAR_EM).roundToInt()
                    else line.text.indices.minByOrNull { abs(edge[it] - w) } ?: 0
            // Columns are clamped so a chord never moves left of the one before it; equal columns
            // are pushed apart later by `chordText`.
            Placed(if (c <= last) last else c, p.symbol).also { last = it.col }
        }
        listOf(chordText(line.copy(chords = realigned)), line.text)
    }.joinToString("\n")

    /**
     * The average em-width of one character, used to turn overflowing em distance into column
     * counts.
     */
    private const val ONE_CHAR_EM = .55f

    /** Shifts every line left by the smallest indent shared by first chords and lyric text. */
    fun dedent(lines: List<SheetLine>): List<SheetLine> {
        // Blank lines are ignored; the cut is the smallest value among first-chord columns and
        // lyric leading-whitespace counts.
        val cut = lines.filter { !it.isBlank }.flatMap { line ->
            listOfNotNull(
                line.chords.firstOrNull()?.col,
                if (line.text.isNotBlank()) line.text.length - line.text.trimStart().length else null)
        }.minOrNull() ?: 0
        if (cut <= 0) return lines
        return lines.map { line ->
            line.copy(
                chords = line.chords.map { it.copy(col = it.col - cut) },
                text = if (line.text.isBlank()) "" else line.text.drop(cut))
        }
    }

    /**
     * Returns the widest rendered chord line or lyric, and 0 for an empty list.
     */
    fun maxWidth(lines: List<SheetLine>): Int =
        lines.maxOfOrNull { maxOf(chordText(it).length, it.text.length) } ?: 0

    // column-faithful chord line: chords ride their column, and can never overlap — a symbol
    // wider than its column shunts the next one right
    fun chordText(line: SheetLine): String {
        val sb = StringBuilder()
        for (p in line.chords) {
            // When the text already reaches a chord's column, one space is added instead.
            // `Placed(0,"Cmaj7")` followed by `Placed(3,"G")` renders "Cmaj7 G", with G at 6.
            if (sb.isNotEmpty() && sb.length >= p.col) sb.append(' ')
            while (sb.length < p.col) sb.append(' ')
            sb.append(p.symbol)
        }
        return sb.toString()
    }

    /**
     * The sheet uses flats if any real chord has 'b' right after its root or its bass letter;
     * markers are skipped by `isChord`.
     */
    fun usesFlats(lines: List<SheetLine>) = lines.any { l ->
        l.chords.any { isChord(it.symbol) && (it.symbol.getOrNull(1) == 'b' ||
            (it.symbol.contains("/") && it.symbol.substringAfter('/').getOrNull(1) == 'b')) }
    }

    /**
     * Each table's index is the number of semitones above C.
     */
    private val flatNames = arrayOf("C","Db","D","Eb","E","F","Gb","G","Ab","A","Bb","B")
    private val sharpNames = arrayOf("C","C#","D","D#","E","F","F#","G","G#","A","A#","B")
    private val semis = mapOf('C' to 0,'D' to 2,'E' to 4,'F' to 5,'G' to 7,'A' to 9,'B' to 11)

    private fun note(text: String, steps: Int, flats: Boolean): Pair<String, Int> {
        val acc = when (text.getOrNull(1)) { '#' -> 1; 'b' -> -1; else -> 0 }
        val len = 1 + if (acc != 0) 1 else 0
        // The double modulo keeps negative steps within 0..11. "Bb" with -3 gives 11 - 1 - 3 = 7,
        // which is G.
        val idx = ((semis.getValue(text[0]) + acc + steps) % 12 + 12) % 12
        // Also returns how many characters the note took (1 or 2), so callers can slice off the
        // rest of the symbol.
        return (if (flats) flatNames[idx] else sharpNames[idx]) to len
    }

    fun transposeSymbol(symbol: String, steps: Int, flats: Boolean): String {
        // Markers and other non-chords pass through untouched.
        if (steps == 0 || !isChord(symbol)) return symbol
        val root = note(symbol, steps, flats)
        val rest = symbol.substring(root.second)
        val slash = rest.indexOf('/')
        if (slash < 0) return root.first + rest
        val bass = note(rest.substring(slash + 1), steps, flats)
        // The chord quality and anything after the bass note are kept. "Dm7/F#" moved +2 with
        // sharps becomes "Em7/G#".
        return root.first + rest.substring(0, slash + 1) + bass.first + rest.substring(slash + 1 + bass.second)
    }

    fun transpose(lines: List<SheetLine>, steps: Int): List<SheetLine> {
        if (steps == 0) return lines
        // Flat or sharp spelling is chosen once for the whole sheet, so every chord is spelled the
        // same way.
        val flats = usesFlats(lines)
        return lines.map { line ->
            line.copy(chords = line.chords.map { it.copy(symbol = transposeSymbol(it.symbol, steps, flats)) })
        }
    }

    /** Whole-body transposition: inline chords are expanded onto their own lines first, then
     *  every chord line has its tokens transposed in place; other lines pass through. */
    fun transposeBody(body: String, steps: Int): String {
        if (steps == 0) return body
        val lines = expandInline(undouble(body.replace("\t", "    ").replace("\r", "").split("\n")))
        // Chords are re-rendered at their original token columns; a longer transposed symbol
        // pushes later chords right through `chordText`.
        val flats = usesFlats(parse(body))
        return lines.joinToString("\n") { line ->
            if (!isChordLine(line)) line
            else chordText(SheetLine(
                tokenRe.findAll(line).map { Placed(it.range.first, transposeSymbol(it.value, steps, flats)) }.toList(),
                ""))
        }
    }

    /** True when every non-blank line is a chord line. */
    fun isChordOnly(body: String): Boolean {
        val lines = body.replace("\r", "").split("\n").filter { it.isNotBlank() }
        // An empty or all-blank body returns false.
        return lines.isNotEmpty() && lines.all(::isChordLine)
    }

    /**
     * Flat spelling is chosen when the key text contains 'b', and the key is trimmed before
     * transposing.
     */
    fun transposeKey(key: String, steps: Int) =
        if (key.isBlank()) key else transposeSymbol(key.trim(), steps, key.contains('b'))

    /** The first real chord symbol in body order, or null. */
    fun firstChord(lines: List<SheetLine>): String? =
        lines.firstNotNullOfOrNull { l -> l.chords.firstOrNull { isChord(it.symbol) }?.symbol }
}
