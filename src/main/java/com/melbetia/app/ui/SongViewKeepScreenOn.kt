/*
 * Sets the hosting view's keepScreenOn flag for as long as this composable stays composed.
 */
package com.melbetia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

/**
 * Hold the screen awake while viewing a song.
 * Cleared when the effect is disposed.
 */
@Suppress("DEPRECATION")
@Composable
internal fun SongViewKeepScreenOn() {
    val view = LocalView.current
    // Keyed on view, so a new host view restarts the effect.
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
}
