/*
 * Builds a tune Draft from detected chords and applies edits to it, each returning a new Draft and
 * leaving the input unchanged. A Draft pairs labelled chord parts with a play order kept as one
 * space-separated string. Every edit re-splits that string with tokens() and rewrites it, so the
 * order follows label changes, splits, merges and deletions. orderError is the check that the
 * order names only existing parts.
 */
package com.melbetia.app.tune

import com.melbetia.app.dsp.Chord
import com.melbetia.app.dsp.FormFinder

/** Pure helpers that turn detected chords into a tune and edit it. No Android deps. */
object TuneDraft {

    /** Build the tune automatically from detected chords: its A/B form if there is one,
     *  otherwise a single part. */
    fun auto(chords: List<Chord>): Draft {
        // With no form found, the whole chord list becomes part A and the order is just "A".
        val form = FormFinder.analyze(chords) ?: return Draft(listOf(Part("A", chords)), "A")
        val parts = form.sections.map { (label, chs) -> Part(label.toString(), chs) }.toMutableList()
        val order = form.order.map { it.toString() }.toMutableList()
        // A leftover tail of chords is kept as its own part under a fresh label and played once at
        // the end. For example, sections A and B with a tail become order "A A B C".
        if (form.partial.isNotEmpty()) { val l = nextLabel(parts); parts.add(Part(l, form.partial)); order.add(l) }
        return Draft(parts, order.joinToString(" "))
    }

    /** Append another part (continuing the A, B, C… labels) and add it to the play order.
     *  Consecutive repeated chords are collapsed; nothing is added when no chords remain. */
    fun appendPart(d: Draft, chords: List<Chord>): Draft {
        // Drops a chord only when it equals the one before it, so [C, C, G, C] becomes [C, G, C].
        val flat = chords.filterIndexed { i, c -> i == 0 || c != chords[i - 1] }
        if (flat.isEmpty()) return d
        val label = nextLabel(d.parts)
        // Trimming both ends stops an empty order from starting with a space: "" gives "B".
        return Draft(d.parts + Part(label, flat), (d.order.trim() + " " + label).trim())
    }

    /** Next unused label: A → B → … → Z, then A1, A2, …. */
    fun nextLabel(parts: List<Part>): String {
        val used = parts.map { it.label }.toSet()
        for (c in 'A'..'Z') if (c.toString() !in used) return c.toString()
        var n = 1
        // Once A to Z are all taken, numbering starts at A1 and skips used names. If A1 is already
        // used, A2 is returned.
        while ("A$n" in used) n++
        return "A$n"
    }

    /** Order tokens as typed (split on whitespace). */
    fun tokens(order: String): List<String> = order.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }

    /** Null when the play order is a valid sequence of existing part names; otherwise a message. */
    fun orderError(d: Draft): String? {
        val labels = d.parts.map { it.label }.toSet()
        val toks = tokens(d.order)
        if (toks.isEmpty()) return "Enter the order the parts are played, e.g. A A B B"
        // Each unknown name is reported once, however often it is typed.
        val bad = toks.filter { it !in labels }.distinct()
        return if (bad.isEmpty()) null else "No part named " + bad.joinToString(", ")
    }

    // --- chord editing ----------------------------------------------------------------

    /** Replace one chord in a part. */
    fun replaceChord(d: Draft, label: String, index: Int, chord: Chord): Draft = editPart(d, label) {
        // The index must already exist in the part, since set does not grow the list.
        it.toMutableList().also { l -> l[index] = chord }
    }

    /** Insert a chord before [index]. */
    fun insertChord(d: Draft, label: String, index: Int, chord: Chord): Draft = editPart(d, label) {
        it.toMutableList().also { l -> l.add(index, chord) }
    }

    /** Remove one chord. A part can't be emptied: removing its last chord deletes the whole part. */
    fun deleteChord(d: Draft, label: String, index: Int): Draft {
        val part = d.parts.first { it.label == label }
        // A part with one chord left is removed as a whole part instead, but deletePart leaves the
        // draft unchanged if it is the only part.
        if (part.chords.size <= 1) return deletePart(d, label)
        return editPart(d, label) { it.toMutableList().also { l -> l.removeAt(index) } }
    }

    // --- part editing -----------------------------------------------------------------

    /** Split a part at [index]: the first half stays as [label], the rest becomes a new part placed
     *  after it and substituted into the play order. No-op when [index] isn't strictly inside. */
    fun splitAt(d: Draft, label: String, index: Int): Draft {
        val i = d.parts.indexOfFirst { it.label == label }
        val part = d.parts[i]
        // Both halves must be non-empty. With 4 chords, only indexes 1 to 3 split.
        if (index <= 0 || index >= part.chords.size) return d
        val newLabel = nextLabel(d.parts)
        val parts = d.parts.toMutableList()
        parts[i] = Part(label, part.chords.take(index))
        parts.add(i + 1, Part(newLabel, part.chords.drop(index)))
        // Each play of the old part becomes a play of both halves in turn. Order "A A B", split A
        // with C as the new part, gives "A C A C B".
        val order = tokens(d.order).flatMap { if (it == label) listOf(label, newLabel) else listOf(it) }
        return Draft(parts, order.joinToString(" "))
    }

    /** Merge [label] into the previous part (join their chords) and drop it from the play order.
     *  No-op for the first part or an unknown label. */
    fun mergeUp(d: Draft, label: String): Draft {
        val i = d.parts.indexOfFirst { it.label == label }
        if (i <= 0) return d
        val parts = d.parts.toMutableList()
        // The earlier part keeps its label, and its chords are followed by the merged part's
        // chords.
        parts[i - 1] = Part(parts[i - 1].label, parts[i - 1].chords + parts[i].chords)
        parts.removeAt(i)
        // The merged part's chords are now heard only where the earlier label is played.
        val order = tokens(d.order).filterNot { it == label }.joinToString(" ")
        return Draft(parts, order)
    }

    /**
     * Applies the transform to every part with this label. Other parts are carried over unchanged.
     */
    private fun editPart(d: Draft, label: String, transform: (List<Chord>) -> List<Chord>) =
        d.copy(parts = d.parts.map { if (it.label == label) it.copy(chords = transform(it.chords)) else it })

    /** Delete a part along with any order occurrences of it. */
    fun deletePart(d: Draft, label: String): Draft {
        if (d.parts.size <= 1) return d                       // keep at least one section
        val parts = d.parts.filterNot { it.label == label }
        val order = tokens(d.order).filterNot { it == label }.joinToString(" ")
        return Draft(parts, order)
    }

    /** Rename a part, carrying its occurrences in the play order across. A name can't be blank, carry
     *  whitespace (order tokens are split on it), or clash with another section. Null = rejected. */
    fun renamePart(d: Draft, old: String, new: String): Draft? {
        val name = new.trim()
        if (name.isEmpty() || name.any { it.isWhitespace() }) return null
        // Keeping the same name is allowed, but taking another part's label is not.
        if (name != old && d.parts.any { it.label == name }) return null
        val parts = d.parts.map { if (it.label == old) it.copy(label = name) else it }
        // Re-joining the tokens also collapses any extra whitespace in the order to single spaces.
        val order = tokens(d.order).joinToString(" ") { if (it == old) name else it }
        return Draft(parts, order)
    }
}
