/*
 * Ties the hosting view's keepScreenOn flag to the active argument.
 */
package com.melbetia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

/**
 * Hold the screen awake while the card is active.
 * Cleared when the effect is disposed.
 */
@Suppress("DEPRECATION")
@Composable
internal fun ReviewRecordingKeepScreenOn(active: Boolean) {
    // Turning active false drops the effect from composition, which runs onDispose and clears the
    // flag.
    if (active) {
        val view = LocalView.current
        DisposableEffect(view) {
            view.keepScreenOn = true
            onDispose { view.keepScreenOn = false }
        }
    }
}
