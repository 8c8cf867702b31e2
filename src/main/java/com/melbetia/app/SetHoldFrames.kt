/*
 * Exposes the view model's hold-frames setter as a function taking an Int.
 */
package com.melbetia.app

private fun setHoldFramesReference(vm: CatcherViewModel): (Int) -> Unit = vm::setHoldFrames
