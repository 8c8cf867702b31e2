/*
 * Acts as a lifecycle stop-or-dispose result that, on stop or disposal, stops the view model's
 * listening first and then its tuner.
 */
package com.melbetia.app

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

private class StopOrDisposeEffect(private val scope: LifecycleStartStopEffectScope,
                                  private val vm: CatcherViewModel) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        vm.stopListening()
        vm.stopTuner()
    }
}
