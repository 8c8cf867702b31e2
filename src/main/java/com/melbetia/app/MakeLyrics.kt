/*
 * Exposes the view model's lyrics-making action as a no-argument function value.
 */
package com.melbetia.app

private fun makeLyricsReference(vm: CatcherViewModel): () -> Unit = vm::makeLyrics
