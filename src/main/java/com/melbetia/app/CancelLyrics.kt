/*
 * Exposes the view model's lyrics cancel action as a no-argument function value.
 */
package com.melbetia.app

private fun cancelLyricsReference(vm: CatcherViewModel): () -> Unit = vm::cancelLyrics
