/*
 * Exposes the view model's part re-detection as a no-argument function value.
 */
package com.melbetia.app

private fun redetectPartsReference(vm: CatcherViewModel): () -> Unit = vm::redetectParts
