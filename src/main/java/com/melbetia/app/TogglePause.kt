/*
 * Exposes the view model's pause toggle as a no-argument function value.
 */
package com.melbetia.app

private fun togglePauseReference(vm: CatcherViewModel): () -> Unit = vm::togglePause
