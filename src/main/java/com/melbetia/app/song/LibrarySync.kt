/*
 * Synchronises a song library with a server over HTTP. It chooses between a fixed list of
 * home-server addresses and a single hosted address built from the mutable server setting. fetch
 * tries each candidate address in turn and returns on the first 200 or 404; in hosted mode it also
 * reads the master copy from the same base. upload sends a PUT to a base returned by fetch, and
 * register asks the hosted server for a key. Every request goes through open, which reads server,
 * key and appVersion at call time, so changing them affects the next request.
 */
package com.melbetia.app.song

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads and writes the song library on a server: either the home server
 * (the default, reachable on the home network) or a hosted server set in [server].
 */
object LibrarySync {

    /** Default address of the hosted library server. */
    const val DEFAULT_SERVER = "melbetia.example"

    // The home server addresses to try, in order.
    private val BASES = listOf(
        "http://home-server.example/apk/library/",
        "http://192.168.12.207/apk/library/",
    )

    /**
     * Appended only to home-server bases; a hosted base is used as the library URL itself.
     */
    private const val FILE = "melbetia-library.json"

    /** The hosted server address. Blank means the home server. */
    @Volatile
    var server: String = ""

    /** The access key for the hosted server, sent in X-Melbetia-Key. */
    @Volatile
    var key: String = ""

    /** This app's version, sent to the hosted server. */
    @Volatile
    var appVersion: String = ""

    /** True for a key a server would issue rather than one a person might type. */
    fun looksLikeKey(text: String?): Boolean =
        text != null && Regex("[A-Za-z0-9_-]{16,64}").matches(text)

    /** A full base URL for the hosted server, or null when not configured. */
    private fun custom(): String? {
        // Trimmed so that an address made only of spaces counts as blank and selects the home
        // server.
        val host = server.trim()
        if (host.isEmpty()) return null
        return if (host.contains("://")) host else "https://$host"
    }

    /** Where to read and write right now. */
    private fun bases(): List<String> = custom()?.let { listOf(it) } ?: BASES

    private fun urlFor(base: String): String =
        if (custom() != null) base else "$base$FILE"

    /** True when running against the hosted server rather than the home server. */
    val isHosted: Boolean get() = custom() != null

    /** The library on the server together with the address that served it; the library is null on 404. */
    class Remote(
        val base: String,
        val library: Library?,
        /** The master set on the hosted server, or null when there is none. */
        val master: Library? = null,
        /** True when the server reports this key as the master key. */
        val isMaster: Boolean = false,
    )

    /**
     * Fetches the library, trying each candidate address in turn. A 404 is not
     * an error: it means the server is reachable but holds no library yet.
     *
     * Throws if no address answers; a rejected access key is reported as such.
     */
    fun fetch(): Remote {
        /**
         * Holds the most recent failure, so only the last address's error reaches the final
         * message.
         */
        var failure: Exception? = null
        for (base in bases()) {
            var conn: HttpURLConnection? = null
            try {
                conn = open(urlFor(base))
                when (conn.responseCode) {
                    200 -> {
                        val isMaster = conn.getHeaderField("X-Melbetia-Master") == "1"
                        val text = conn.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
                        // master(base) makes a second request, and if it throws, the catch records
                        // that as a failure for this base and the loop moves on.
                        return Remote(base, LibraryCodec.decode(text), master(base), isMaster)
                    }
                    404 -> {
                        // Reachable but empty: there is no library to decode, but the master copy
                        // and master flag are still reported.
                        return Remote(base, null, master(base), conn.getHeaderField("X-Melbetia-Master") == "1")
                    }
                    // Thrown inside the try, so the catch records it as the failure and the loop
                    // continues; it is rethrown below only if it is still the last failure.
                    401 -> throw IllegalStateException(
                        "The server didn't accept the access key. Check it in the Library box."
                    )
                    else -> failure = IllegalStateException(
                        "The server answered ${conn.responseCode}"
                    )
                }
            } catch (e: Exception) {
                failure = e
            } finally {
                conn?.disconnect()
            }
        }
        /**
         * Recognises the rejected-key error by its message prefix, so this text must match the one
         * thrown for 401.
         */
        if (failure is IllegalStateException && failure.message?.startsWith("The server didn't accept") == true) {
            throw failure
        }
        val hint = if (custom() != null) {
            "Couldn't reach the server. Check the address and your internet connection."
        } else {
            "Couldn't reach the library on the home server. Is this device on the home Wi-Fi?"
        }
        /**
         * Example: with no response at all, the message is the hint followed by the connection
         * exception's message in parentheses.
         */
        throw IllegalStateException("$hint (${failure?.message})")
    }

    private fun master(base: String): Library? {
        // Only the hosted server has a master copy.
        if (custom() == null) return null
        val conn = open("$base/master")
        return try {
            if (conn.responseCode == 200) {
                val text = conn.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
                LibraryCodec.decode(text)
            } else null
        } finally { conn.disconnect() }
    }

    /** Asks the hosted server to issue a personal key. Hosted mode only. */
    @Throws(IOException::class, JSONException::class)
    fun register(): String {
        // Fails before any network access when no hosted address is set.
        val base = custom() ?: throw IllegalStateException("No server set")
        val conn = open("$base/register")
        try {
            conn.requestMethod = "POST"
            if (conn.responseCode != 200) {
                throw IllegalStateException(
                    "Couldn't create a personal key (the server answered ${conn.responseCode})."
                )
            }
            val text = conn.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
            // Expects a JSON object with a string field "key"; a missing field throws
            // JSONException.
            return JSONObject(text).getString("key")
        } finally {
            conn.disconnect()
        }
    }

    /** Replaces the library on [base] with [library]. Throws on any failure. */
    @Throws(IOException::class, JSONException::class)
    fun upload(base: String, library: Library) {
        val conn = open(urlFor(base))
        try {
            conn.requestMethod = "PUT"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The body is the whole encoded library, so the server copy is replaced rather than
            // merged.
            conn.outputStream.use { it.write(LibraryCodec.encode(library).toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Any 2xx status counts as success, so a 201 or 204 reply from the server is also
            // accepted.
            if (code !in 200..299) {
                throw IllegalStateException("The server refused the upload ($code)")
            }
        } finally {
            conn.disconnect()
        }
    }

    // The key, version and client headers go only to the hosted server.
    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Both timeouts are in milliseconds: 4 s to connect, so an unreachable home address
            // fails quickly, and 20 s to read.
            connectTimeout = 4000
            readTimeout = 20000
            setRequestProperty("User-Agent", "Melbetia")
            // The key is trimmed before sending, but appVersion is sent as stored.
            if (custom() != null && key.isNotBlank()) setRequestProperty("X-Melbetia-Key", key.trim())
            if (custom() != null && appVersion.isNotBlank()) setRequestProperty("X-Melbetia-Version", appVersion)
            if (custom() != null) setRequestProperty("X-Melbetia-Client", "app")
        }
}
