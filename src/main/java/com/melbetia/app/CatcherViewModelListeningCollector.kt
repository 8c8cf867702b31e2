/*
 * Handles each audio window while listening. It starts the recorder when recording is wanted and
 * none exists. It appends samples under the shared record lock, then runs the engine and publishes
 * the frame, segments and key to state. Recording always happens before analysis in each call.
 */
package com.melbetia.app

import com.melbetia.app.dsp.Progression
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class ListeningCollector(private val viewModel: CatcherViewModel) : FlowCollector<FloatArray> {
    override suspend fun emit(window: FloatArray) {
        val now = viewModel.engine.nowMs
        // Once a recorder is set, later windows skip this, so only one is started.
        if (viewModel.wantRecord && viewModel.recorder == null) viewModel.startRecorder(now)

        // Append the last 2048 samples of the window to the recording and refresh the
        // shown recording time at most every 250 ms.
        synchronized(viewModel.recLock) {
            // Offset 14336 plus 2048 samples ends at index 16384.
            viewModel.recorder?.let { w ->
                w.write(window, 14336, 2048)
                val ms = w.durationMs
                // For example, with 1000 ms shown, a duration of 1200 ms is skipped and 1250 ms is
                // published.
                if (ms - viewModel.lastRecMsShown >= 250L) {
                    viewModel.lastRecMsShown = ms
                    viewModel._state.update { it.copy(recordingMs = ms) }
                }
            }
        }

        val frame = viewModel.engine.process(window)
        val segs = viewModel.engine.tracker.segments()
        // Without a tracked key, estimate one from the segments.
        viewModel._state.update {
            it.copy(
                settled = frame.settled,
                instant = frame.instant,
                chroma = frame.chroma,
                rms = frame.rms,
                segments = segs,
                key = viewModel.engine.tracker.key ?: Progression.estimateKey(segs),
                hasManualKey = viewModel.engine.tracker.manualKey != null,
            )
        }
    }
}
