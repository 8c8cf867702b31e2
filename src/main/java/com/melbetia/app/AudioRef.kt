/*
 * Immutable value pairing a path string with a millisecond offset, compared by value.
 */
package com.melbetia.app

data class AudioRef(val path: String, val offsetMs: Long)
