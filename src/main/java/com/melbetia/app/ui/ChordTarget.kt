/*
 * Holds a chord with its label, index and an appending flag.
 */
package com.melbetia.app.ui

import com.melbetia.app.dsp.Chord

internal data class ChordTarget(val label: String, val index: Int, val chord: Chord, val appending: Boolean)
