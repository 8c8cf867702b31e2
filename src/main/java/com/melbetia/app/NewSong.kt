/*
 * Exposes the view model's new-song action as a no-argument function value.
 */
package com.melbetia.app

private fun newSongReference(vm: CatcherViewModel): () -> Unit = vm::newSong
