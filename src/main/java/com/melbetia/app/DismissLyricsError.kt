/*
 * Exposes the view model's lyrics-error dismissal as a no-argument function value.
 */
package com.melbetia.app

private fun dismissLyricsErrorReference(vm: CatcherViewModel): () -> Unit = vm::dismissLyricsError
