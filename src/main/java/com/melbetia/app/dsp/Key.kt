/*
 * A musical key: a tonic pitch class and whether it is minor, named like its tonic chord.
 */
package com.melbetia.app.dsp

/** A key with its [tonic] pitch class 0..11 (C = 0), major unless [minor]. */
data class Key(val tonic: Int, val minor: Boolean) {
    /** The tonic chord's name, e.g. "G" for G major and "Em" for E minor. */
    val name: String get() = Chord(tonic, if (minor) ChordType.MINOR else ChordType.MAJOR).name
}
