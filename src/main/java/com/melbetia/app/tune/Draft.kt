package com.melbetia.app.tune

/**
 * The editable working copy of a tune.
 *
 * [parts] hold the chord sequences; [order] is the section order string,
 * e.g. `"A A B A"`.
 */
data class Draft(
    val parts: List<Part>,
    val order: String,
)
