/*
 * Exposes the view model's log-chord editor as a function of Long and Chord.
 */
package com.melbetia.app

import com.melbetia.app.dsp.Chord

private fun editLogChordReference(vm: CatcherViewModel): (Long, Chord) -> Unit = vm::editLogChord
