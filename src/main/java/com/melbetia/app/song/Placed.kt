package com.melbetia.app.song

/**
 * A chord symbol placed at a column in a sheet line.
 */
data class Placed(val col: Int, val symbol: String)
