/*
 * An immutable song record; every field except id and title has a default value.
 */
package com.melbetia.app.song

data class Song(
    val id: String,
    val title: String,
    val artist: String = "",
    val key: String = "",
    val capo: Int = 0,
    val body: String = "",
    val updatedAt: Long = 0,
    val tags: List<String> = emptyList(),
)
