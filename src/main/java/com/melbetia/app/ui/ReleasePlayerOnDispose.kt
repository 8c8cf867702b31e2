/*
 * Releases the most recently passed MediaPlayer when this composable leaves composition.
 */
package com.melbetia.app.ui

import android.media.MediaPlayer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

/** Release the player when this leaves composition. */
@Composable
internal fun ReleasePlayerOnDispose(player: MediaPlayer?) {
    // A remembered one-slot array lets the Unit-keyed effect, which never restarts, read the
    // latest player.
    val ref = remember { arrayOfNulls<MediaPlayer>(1) }
    ref[0] = player
    DisposableEffect(Unit) {
        onDispose {
            runCatching { ref[0]?.release() }
            ref[0] = null
        }
    }
}
