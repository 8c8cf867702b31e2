/*
 * The update server's offer of a newer app version: its versionCode, the address of the
 * package file and the file's size. AppUpdater.check reads it from the server's "update" answer,
 * and the update dialog shows its size.
 */
package com.melbetia.app.update

/** A version offered by the update server, newer than the installed one. */
data class UpdateInfo(
    /** The offered version's versionCode, compared with the installed one's. */
    val versionCode: Long,
    /** Absolute address of the package file, e.g. "http://127.0.0.1:8080/update.apk". */
    val url: String,
    /** The file's size in bytes; 0 when the server didn't say. */
    val sizeBytes: Long,
)
