/*
 * Adapts handlePinch to a pointer-input handler, where sizeNow supplies the base size and manual
 * receives the zoomed one.
 */
package com.melbetia.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Two-finger pinch zoom, handled for each gesture. */
private class PinchZoomHandler(
    private val sizeNow: State<Float>,
    private val manual: MutableFloatState,
) : PointerInputEventHandler {
    /**
     * awaitEachGesture waits for all pointers to lift before the next gesture starts.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture { handlePinch(sizeNow, manual) }
    }
}
