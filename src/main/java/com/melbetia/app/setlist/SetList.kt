package com.melbetia.app.setlist

/** A set list: an ordered, named collection of songs. */
data class SetList(
    val id: String,
    val name: String,
    val entries: List<SetEntry> = emptyList(),
    val updatedAt: Long = 0,
)
