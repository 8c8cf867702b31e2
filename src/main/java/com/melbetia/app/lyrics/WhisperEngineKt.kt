/*
 * Decodes whisper tokens given as raw UTF-8 byte arrays into one string per token. Bytes of a
 * character that a token boundary splits are held back and prepended to the next token. JvmName
 * fixes the Java-facing class name to WhisperEngineKt.
 */
@file:JvmName("WhisperEngineKt")

package com.melbetia.app.lyrics

/** UTF-8 text per token. Sub-word tokens split a multi-byte char (apostrophe, accent, ♪) across
 * token boundaries, so the unfinished bytes are carried into the next token before decoding. */
fun decodeWords(words: Array<ByteArray>): List<String> {
    // Holds the unfinished bytes between tokens. Whatever is still here after the last token is
    // dropped.
    var carry = ByteArray(0)
    return ArrayList<String>(words.size).also { out ->
        for (bytes in words) {
            val buf = carry + bytes
            // If a token ends with the first two bytes of a three-byte character, tail is 2. The
            // string is cut before them, and they open the next buffer.
            val tail = incompleteTail(buf)
            carry = buf.copyOfRange(buf.size - tail, buf.size)
            out.add(String(buf, 0, buf.size - tail, Charsets.UTF_8))
        }
    }
}

/** Bytes at the end of [b] that begin a UTF-8 char not yet finished. Without this, a char split by
 * a token boundary would decode to replacement chars. */
fun incompleteTail(b: ByteArray): Int {
    // Scan back at most 3 bytes for the lead byte of the trailing char, then check it's incomplete.
    for (back in 1..minOf(3, b.size)) {
        // Masks to 0..255 because Kotlin bytes are signed.
        val x = b[b.size - back].toInt() and 0xFF
        if (x and 0xC0 == 0x80) continue      // continuation byte — keep scanning back to the lead
        val needed = when {
            x and 0xE0 == 0xC0 -> 2
            x and 0xF0 == 0xE0 -> 3
            x and 0xF8 == 0xF0 -> 4
            else -> 1
        }
        // A lead byte found back positions from the end is incomplete when its char needs more
        // bytes than that. A three-byte lead at back 2 returns 2, and at back 3 returns 0.
        return if (needed > back) back else 0
    }
    // Reached for an empty array, or when the last three bytes are all continuation bytes.
    return 0
}
