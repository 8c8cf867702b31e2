/*
 * Stand-in for the platform's media player under Robolectric: ShadowMediaPlayer plays nothing
 * and needs to be told each source's length, so this shadow gives a file path the duration of
 * the recording in it (read with AudioDecoder through RawMediaExtractor). Registered for every
 * test and the start in robolectric.properties.
 */
package com.melbetia.stubs

import android.media.MediaPlayer
import com.melbetia.app.lyrics.AudioDecoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@Implements(MediaPlayer::class)
class RawMediaPlayer : ShadowMediaPlayer() {

    @Implementation
    override fun setDataSource(path: String) {
        addMediaInfo(DataSource.toDataSource(path), MediaInfo(AudioDecoder.durationMs(File(path)).toInt(), 0))
        super.setDataSource(path)
    }
}
