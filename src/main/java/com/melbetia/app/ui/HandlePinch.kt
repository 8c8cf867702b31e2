/*
 * Scales sizeNow by each pinch step and stores the result in manual, from the first down until
 * every pointer is lifted.
 */
package com.melbetia.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Watches the pointer in the Initial pass so it sees every pinch finger
 * before any gesture handler can consume the events. Zoom is applied directly
 * here and the changes of a two-finger zoom are consumed.
 */
internal suspend fun AwaitPointerEventScope.handlePinch(
    sizeNow: State<Float>,
    manual: MutableFloatState,
) {
    // A down that was already consumed elsewhere still starts tracking.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    do {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // One-finger events pass through untouched, leaving them to other handlers.
        if (event.changes.size >= 2) {
            val zoom = event.calculateZoom()
            if (zoom != 1f) {
                // Zoom is the ratio for this event, so size 20 at zoom 1.1 becomes 22, and the
                // result is clamped to 5..40.
                manual.floatValue = (sizeNow.value * zoom).coerceIn(5f, 40f)
                event.changes.forEach { it.consume() }
            }
        }
    } while (event.changes.any { it.pressed })
}
