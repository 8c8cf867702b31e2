/*
 * Stand-in for the platform's MP4 demuxer under Robolectric. There, MediaCodec passes samples
 * through and MediaMuxer writes them raw, so a recording is little-endian 16-bit PCM at 44100 Hz,
 * mono. This shadow reads such a file back as one audio track (audio/mp4a-latm, with the duration
 * its length gives), so AudioDecoder, AudioStore.join and durationMs work on what was recorded.
 * Registered for every test and the start in robolectric.properties.
 */
package com.melbetia.stubs

import android.media.MediaExtractor
import android.media.MediaFormat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileNotFoundException

@Implements(MediaExtractor::class)
class RawMediaExtractor : ShadowMediaExtractor() {

    @Implementation
    override fun setDataSource(path: String) {
        val file = File(path)
        if (!file.exists()) throw FileNotFoundException(path)
        val bytes = file.readBytes()
        val format = MediaFormat.createAudioFormat("audio/mp4a-latm", RATE, 1).apply {
            // 88,200 bytes are 44,100 samples: 1,000,000 µs.
            setLong(MediaFormat.KEY_DURATION, bytes.size / 2 * 1_000_000L / RATE)
        }
        // The shadow keeps the tracks of every source it was told about, so each opening gets a
        // source of its own and sees the file as it is now.
        val source = "$path#${serial++}"
        addTrack(DataSource.toDataSource(source), format, bytes)
        super.setDataSource(source)
    }

    private companion object {
        const val RATE = 44100
        var serial = 0L
    }
}
