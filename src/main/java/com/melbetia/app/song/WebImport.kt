package com.melbetia.app.song

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

/**
 * Turns a chart web page into a song: the title and artist, and the chords.
 * Chords come in two layouts and both are handled —
 *
 *  - **inline**: expanded into chord rows by [ChordSheet.expandInline];
 *  - **proportional** (the chart spread over many `<p>` paragraphs): collapsed
 *    by [ChordSheet.fromProportional].
 */
object WebImport {

    private const val MAX_BYTES = 3_000_000

    /**
     * Downloads [url] and distils it. Throws on a bad url, a non-2xx answer or
     * a page so large it's clearly not a chart.
     */
    fun fetch(url: String): Imported {
        val target = url.trim().let { if (it.startsWith("http://") || it.startsWith("https://")) it else "https://$it" }
        val connection = (URL(target).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Melbetia")
        }
        try {
            if (connection.responseCode !in 200..299)
                error("The site answered ${connection.responseCode}")
            val bytes = connection.inputStream.use { it.readBytes() }
            if (bytes.size > MAX_BYTES) error("That page is too big")
            val html = decode(bytes, connection.contentType)
            return parse(html)
        } finally {
            connection.disconnect()
        }
    }

    /** Most of the web is UTF-8; honour a charset each source names itself. */
    fun decode(bytes: ByteArray, contentType: String?): String {
        val fromHeader = contentType?.let {
            Regex("charset=([\\w-]+)", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1)
        }
        // Markup is ASCII, so a latin-1 view of the first bytes can reveal a <meta> charset.
        val head = String(bytes, 0, minOf(bytes.size, 4096), Charsets.ISO_8859_1)
        val fromMeta = Regex("charset=[\"']?([\\w-]+)", RegexOption.IGNORE_CASE)
            .find(head)?.groupValues?.get(1)
        return String(bytes, runCatching { Charset.forName(fromHeader ?: fromMeta ?: "UTF-8") }.getOrDefault(Charsets.UTF_8))
    }

    /** Pulls the chart out of [html]. */
    fun parse(html: String): Imported {
        // Page titles read "Song - Artist".
        val (title, artist) = splitTitle(
            text(Regex("<title[^>]*>(.*?)</title>", DOT).find(html)?.groupValues?.get(1).orEmpty()).trim()
        )

        // Cut the page down to its body so site scripts / styles / comments
        // can't leak their text into the chart.
        val body = html
            .replace(Regex("<script.*?</script>", DOT), "")
            .replace(Regex("<style.*?</style>", DOT), "")
            .replace(Regex("<!--.*?-->", DOT), "")
            .let { page -> page.substringAfter("<body", page).substringAfter(">", page) }

        val paragraphs = Regex("<p\\b[^>]*>(.*?)</p>", DOT)
            .findAll(body).map { text(it.groupValues[1]) }.toList()
        val preformatted = Regex("<pre[^>]*>(.*?)</pre>", DOT).find(body)?.groupValues?.get(1)

        val raw: String; val floating: Boolean
        when {
            preformatted != null -> { raw = text(preformatted, keepNewlines = true); floating = false }
            paragraphs.count { it.isNotBlank() } >= 6 -> { raw = paragraphs.joinToString("\n"); floating = true }
            else -> { raw = text(body.replace(Regex("<(br|/p|/div|/li|/tr|/h\\d)[^>]*>", RegexOption.IGNORE_CASE), "\n"), true); floating = false }
        }
        val lines = raw.split("\n").map { it.trimEnd() }.toMutableList()

        // A first line that repeats the title is dropped.
        val head = lines.indexOfFirst { it.isNotBlank() }
        if (head >= 0 && title.isNotBlank() && lines[head].trim().lowercase().startsWith(title.lowercase()))
            lines.removeAt(head)
        while (lines.isNotEmpty() && lines.first().isBlank()) lines.removeAt(0)
        while (lines.isNotEmpty() && lines.last().isBlank()) lines.removeAt(lines.lastIndex)

        val content = lines.joinToString("\n").let {
            when {
                floating -> ChordSheet.fromProportional(it)
                ChordSheet.hasInline(it) -> ChordSheet.expandInline(it.split("\n")).joinToString("\n")
                else -> it
            }
        }

        // "Capo 3" / "Capo on fret 3" anywhere in the text (only a capo
        // mention counts).
        val capo = Regex("capo\\s*(?:on\\s*|at\\s*)?(?:fret\\s*)?(\\d{1,2})", RegexOption.IGNORE_CASE)
            .find(content)?.groupValues?.get(1)?.toIntOrNull()?.coerceIn(0, 12) ?: 0

        return Imported(title, artist, capo, content)
    }

    /** Splits "Song - Artist" at its last dash; without one the whole is the title. */
    fun splitTitle(raw: String): Pair<String, String> {
        val dash = raw.lastIndexOf(" - ")
        return if (dash > 0) raw.substring(0, dash).trim() to raw.substring(dash + 3).trim()
        else raw to ""
    }

    /** Strips markup and resolves entities. [keepNewlines] keeps the source's line breaks. */
    fun text(html: String, keepNewlines: Boolean = false): String {
        var s = html
            .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\u0001")
            .replace(Regex("<[^>]*>", DOT), "")
        if (!keepNewlines)
            // HTML source is indented for humans — its whitespace means nothing.
            s = s.replace(Regex("[ \\t]*[\\r\\n]+[ \\t]*"), " ").replace(Regex("[ \\t]{2,}"), " ")
        return entities(s.replace("\r", "").replace('\u0001', '\n')).replace('\u00A0', ' ')
    }

    private fun entities(s: String): String = s.replace(Regex("&(#x[0-9a-fA-F]+|#\\d+|[a-zA-Z]+);")) { m ->
        val e = m.groupValues[1]
        when {
            e.startsWith("#x") -> e.drop(2).toIntOrNull(16)?.let { String(Character.toChars(it)) } ?: m.value
            e.startsWith("#") -> e.drop(1).toIntOrNull()?.let { String(Character.toChars(it)) } ?: m.value
            else -> named[e] ?: m.value
        }
    }

    private val named = mapOf(
        "nbsp" to "\u00A0", "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"",
        "apos" to "'", "rsquo" to "\u2019", "lsquo" to "\u2018", "hellip" to "\u2026",
    )

    private val DOT = setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
}
