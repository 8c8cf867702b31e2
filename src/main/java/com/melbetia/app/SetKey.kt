/*
 * Exposes the view model's key setter as a function taking a Key.
 */
package com.melbetia.app

import com.melbetia.app.dsp.Key

private fun setKeyReference(vm: CatcherViewModel): (Key) -> Unit = vm::setKey
