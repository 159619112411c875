package app.cydatro

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.TrackOutput

import java.util.HashMap

// Wraps an extractor to watch the timestamps of its video and audio samples.
internal class WatchedExtractor(
    private val inner: Extractor,
    // Fired with the previous largest timestamp when a sample's timestamp jumps back.
    private val onClockJump: ((Long) -> Unit)?,
    // Gives silent audio tracks that never got a format a placeholder one after a while.
    private val releaseSilentAudio: Boolean,
    // Reports the largest timestamps of the picture track and of the furthest sound track.
    private val onReach: ((picture: Long, sound: Long) -> Unit)? = null,
) : Extractor by inner {
    /**
     * Keyed by track id. getOrPut returns the same wrapper on repeated track() calls, so observed
     * state survives.
     */
    private val tracks = HashMap<Int, Watched>()

    private var firstAudioUs = C.TIME_UNSET
    private var pictureUs = C.TIME_UNSET  // reported largest of the picture track
    private var soundUs = C.TIME_UNSET    // reported largest of the furthest sound track
    private var sparesReleased = false

    /**
     * Only track() is intercepted; every other output call goes straight through.
     */
    override fun init(output: ExtractorOutput) = inner.init(object : ExtractorOutput by output {
        override fun track(id: Int, type: Int): TrackOutput =
            tracks.getOrPut(id) { Watched(output.track(id, type), id, type) }
    })

    override fun seek(position: Long, timeUs: Long) {
        // Keep the tracks, forget what was observed on them.
        inner.seek(position, timeUs)
        // sparesReleased is left set, so placeholders are handed out at most once per instance,
        // even across seeks.
        tracks.values.forEach { it.largestUs = C.TIME_UNSET }
        firstAudioUs = C.TIME_UNSET
        pictureUs = C.TIME_UNSET
        soundUs = C.TIME_UNSET
    }

    private inner class Watched(
        private val output: TrackOutput,
        private val id: Int,
        val type: Int,
    ) : TrackOutput {
        var hasFormat = false
        var largestUs = C.TIME_UNSET

        override fun format(format: Format) {
            hasFormat = true
            output.format(format)
        }

        override fun durationUs(durationUs: Long) = output.durationUs(durationUs)

        override fun sampleMetadata(
            timeUs: Long,
            flags: Int,
            size: Int,
            offset: Int,
            cryptoData: TrackOutput.CryptoData?,
        ) {
            output.sampleMetadata(timeUs, flags, size, offset, cryptoData)
            // Tracks other than video and audio are forwarded but not watched.
            if (type != C.TRACK_TYPE_VIDEO && type != C.TRACK_TYPE_AUDIO) return
            // With largestUs at 10,000,000, a sample at 7,900,000 counts as a jump. One at
            // 8,500,000 does not, and it leaves largestUs unchanged.
            if (largestUs != C.TIME_UNSET && timeUs < largestUs - CLOCK_JUMP_US) {
                // Rebase on the new clock instead of keeping the old high value.
                val previousUs = largestUs
                largestUs = timeUs
                // firstAudioUs is shared by all audio tracks. Rebasing it restarts the placeholder
                // wait on the new clock.
                if (type == C.TRACK_TYPE_AUDIO) firstAudioUs = timeUs
                onClockJump?.invoke(previousUs)
            } else if (largestUs == C.TIME_UNSET || timeUs > largestUs) {
                largestUs = timeUs
            }
            noteReach(this)
            if (!releaseSilentAudio || sparesReleased || type != C.TRACK_TYPE_AUDIO) return
            // The first audio sample only sets the baseline.
            if (firstAudioUs == C.TIME_UNSET) {
                firstAudioUs = timeUs
                return
            }
            // Only the advance of the audio clock counts toward the wait, not wall time.
            if (timeUs - firstAudioUs >= SPARE_AUDIO_WAIT_US) {
                sparesReleased = true
                // giveUp goes through format(), which sets hasFormat.
                tracks.values.forEach { if (it.type == C.TRACK_TYPE_AUDIO && !it.hasFormat) it.giveUp() }
            }
        }

        // Hands the player a placeholder format for a track that never got one.
        fun giveUp() = format(
            Format.Builder()
                .setId(id.toString())
                .setContainerMimeType(MimeTypes.VIDEO_MP2T)
                .setSampleMimeType(MimeTypes.AUDIO_UNKNOWN)
                .build(),
        )

        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, externalDataType: Int): Int =
            output.sampleData(input, length, allowEndOfInput, externalDataType)

        override fun sampleData(data: ParsableByteArray, length: Int, externalDataType: Int) {
            return output.sampleData(data, length, externalDataType)
        }
    }

    private fun noteReach(t: Watched) {
        onReach ?: return  // nobody listens — skip the walk
        if (t.type == C.TRACK_TYPE_VIDEO) {
            pictureUs = t.largestUs
        } else {
            // This recomputes over all audio tracks, since another one may be further ahead.
            // C.TIME_UNSET is a large negative value, so tracks without samples never win maxOf.
            soundUs = C.TIME_UNSET
            tracks.values.forEach { if (it.type == C.TRACK_TYPE_AUDIO) soundUs = maxOf(soundUs, it.largestUs) }
        }
        onReach(pictureUs, soundUs)
    }

    private companion object {
        const val CLOCK_JUMP_US = 2_000_000L

        // How far the audio clock must advance before format-less audio tracks are given up on.
        const val SPARE_AUDIO_WAIT_US = 3_000_000L
    }
}
