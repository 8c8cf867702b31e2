/*
 * Holds the fields of one imported song.
 */
package com.melbetia.app.song

data class Imported(val title: String, val artist: String, val capo: Int, val body: String)
