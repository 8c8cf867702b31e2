/*
 * Splits the body into stanzas at blank lines and sorts each stanza's lines into chord lines,
 * headings, non-lyric lines and lyrics. It then numbers the lyric words across the whole stanza.
 * Stanzas are visited in order, and a plain stanza borrows chord positions from a template stanza
 * of the same kind. New chord lines are keyed by original line index and written in one last pass,
 * so those indices stay valid while planning.
 */
package com.melbetia.app.song

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Adds chord lines to stanzas that have none. A stanza of the same kind
 * (verse or chorus) that already has chord lines above its lyrics serves as
 * the template: each chord's position is taken as a share of the template's
 * words and placed at the matching share of the plain stanza's words.
 * Stanzas whose word count differs too much from the template are skipped.
 */
object ChordFill {

  /**
   * template is true whenever any stanza qualified as a template, which includes every call that
   * filled something.
   */
  class Result(val text: String, val filled: Int, val skipped: Int, val template: Boolean)

  private val heading = Regex(
    "^\\s*(\\[[^\\]]*\\]|\\([^)]*\\)|(verse|chorus|refrain|bridge|intro|outro|tag|break|solo|instrumental|pre-?chorus)\\b[^a-z]*\\d*\\s*:?\\s*)$",
    RegexOption.IGNORE_CASE
  )
  private val nonLyric = Regex(
    "(\\b[\\w-]+\\.(com|co\\.uk|org|net)\\b|^\\s*(chords and )?lyrics (and chords )?from\\b)",
    RegexOption.IGNORE_CASE
  )
  private val chorusWord = Regex("chorus|refrain", RegexOption.IGNORE_CASE)
  private val wordRe = Regex("\\S+")

  private class Word(val line: Int, val col: Int, val end: Int)
  /**
   * g indexes the template's stanza-wide word list, and atLineStart marks a chord over a line's
   * first word.
   */
  private class Mark(val g: Int, val symbol: String, val atLineStart: Boolean)

  private class Stanza(val idx: List<Int>) {
    var hasChordLine = false
    var kind = "verse"
    val lyric = ArrayList<Int>()
    val chords = HashMap<Int, List<Placed>>()
    val words = ArrayList<Word>()
    val lineStart = HashSet<Int>()
  }

  fun fill(body: String): Result {
    val lines = body.replace("\r\n", "\n").replace('\r', '\n').split("\n")
    val stanzas = ArrayList<Stanza>()
    var cur: ArrayList<Int>? = null
    for ((i, s) in lines.withIndex()) {
      // Runs of blank lines end the current stanza without creating empty stanzas.
      if (s.isBlank()) cur = null
      else {
        if (cur == null) {
          cur = ArrayList()
          stanzas.add(Stanza(cur))
        }
        cur.add(i)
      }
    }
    for (st in stanzas) {
      for (k in st.idx.indices) {
        val ln = lines[st.idx[k]]
        when {
          ChordSheet.isChordLine(ln) -> {
            st.hasChordLine = true
            // Chords are kept only when the next line in the stanza is lyric, keyed by that line's
            // index with each chord's starting column.
            val next = st.idx.getOrNull(k + 1)
            if (next != null && !ChordSheet.isChordLine(lines[next]) &&
              !heading.matches(lines[next]) && !nonLyric.containsMatchIn(lines[next])
            ) {
              st.chords[next] = wordRe.findAll(ln)
                .filter { ChordSheet.isChord(it.value) }
                .map { Placed(it.range.first, it.value) }
                .toList()
            }
          }
          // Only a heading on the stanza's first line sets its kind; headings elsewhere are simply
          // dropped.
          heading.matches(ln) -> if (k == 0 && chorusWord.containsMatchIn(ln)) st.kind = "chorus"
          nonLyric.containsMatchIn(ln) -> Unit
          else -> st.lyric.add(st.idx[k])
        }
      }
      for (i in st.lyric) {
        val w = wordRe.findAll(lines[i]).toList()
        // Stores the stanza-wide index of each lyric line's first word for snapping.
        if (w.isNotEmpty()) st.lineStart.add(st.words.size)
        for (m in w) st.words.add(Word(i, m.range.first, m.range.last + 1))
      }
    }

    val templates = HashMap<String, Stanza>()
    var filled = 0
    var skipped = 0
    val inserts = HashMap<Int, String>()
    for (st in stanzas) {
      val n = st.words.size
      // Because stanzas are walked in order, only an earlier stanza can be a template, and a later
      // one of the same kind replaces it.
      if (st.chords.isNotEmpty() && n >= 3) {
        templates[st.kind] = st
        continue
      }
      // A stanza with any chord line or fewer than three words is left alone and not counted as
      // skipped.
      if (st.chords.isNotEmpty() || st.hasChordLine || n < 3) continue
      val t = templates[st.kind]
      if (t == null) {
        skipped++
        continue
      }
      // For example, 12 words against a 10-word template gives 1.2, which is inside the accepted
      // range.
      val ratio = n.toDouble() / t.words.size
      if (ratio < 0.6 || ratio > 1.7) {
        skipped++
        continue
      }
      val marks = ArrayList<Mark>()
      for ((li, cs) in t.chords) {
        val first = t.words.indexOfFirst { it.line == li }
        val lineWords = t.words.filter { it.line == li }
        for (c in cs) {
          val i2 = lineWords.indexOfFirst { it.end > c.col }
          // A chord to the right of every word maps to the word after the line, and the clamp
          // below keeps it at the template's last word.
          val g = if (i2 < 0) first + lineWords.size else first + i2
          marks.add(Mark(minOf(g, t.words.size - 1), c.symbol, g == first))
        }
      }
      marks.sortBy { it.g }
      val starts = st.lineStart.toList()
      var prev = -1
      val place = ArrayList<Pair<Int, String>>() // word index -> chord symbol
      for (m in marks) {
        // For example, mark 5 of a 10-word template in a 12-word stanza gives round(12 * 0.5) = 6.
        var pos = (n * (m.g.toDouble() / t.words.size)).roundToInt()
        if (m.atLineStart) {
          // A chord at the start of a template line snaps to the nearest line start within one word.
          starts.filter { abs(it - pos) <= 1 }.minByOrNull { abs(it - pos) }?.let { pos = it }
        }
        pos = pos.coerceIn(0, n - 1)
        // Positions stay strictly increasing, so no two chords share a word.
        if (pos <= prev) pos = prev + 1
        if (pos >= n) break // more chords than words
        place.add(pos to m.symbol)
        prev = pos
      }
      if (place.isEmpty()) {
        skipped++
        continue
      }
      val perLine = LinkedHashMap<Int, ArrayList<Placed>>()
      for ((pos, symbol) in place) {
        val w = st.words[pos]
        perLine.getOrPut(w.line) { ArrayList() }.add(Placed(w.col, symbol))
      }
      for ((li, cs) in perLine) inserts[li] = ChordSheet.chordText(SheetLine(cs, ""))
      filled++
    }
    // When nothing is filled, the body comes back exactly as given.
    if (filled == 0) return Result(body, 0, skipped, templates.isNotEmpty())
    val out = ArrayList<String>()
    // Each chord line goes just before its lyric line, and the output uses only \n line endings.
    for ((i, s) in lines.withIndex()) {
      inserts[i]?.let { out.add(it) }
      out.add(s)
    }
    return Result(out.joinToString("\n"), filled, skipped, true)
  }
}
