/*
 * Feeds each window to the tuner and replaces the tuner UI state with the wrapped result every
 * time.
 */
package com.melbetia.app

import com.melbetia.app.tuner.LiteTuner
import kotlinx.coroutines.flow.FlowCollector

private class TunerCollector(
    private val viewModel: CatcherViewModel,
    private val tuner: LiteTuner,
) : FlowCollector<FloatArray> {
    override suspend fun emit(window: FloatArray) {
        viewModel._tuner.value = CatcherViewModel.TunerUi(tuner.process(window))
    }
}
