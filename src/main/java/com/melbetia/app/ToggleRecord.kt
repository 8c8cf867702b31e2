/*
 * Exposes the view model's record toggle as a no-argument function value.
 */
package com.melbetia.app

private fun toggleRecordReference(vm: CatcherViewModel): () -> Unit = vm::toggleRecord
