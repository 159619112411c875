@file:JvmName("StallWatchKt")

package app.cydatro

import androidx.media3.exoplayer.ExoPlayer

/** Video frames rendered or skipped so far, or [StallWatch.NO_FRAMES] without a video decoder. */
fun videoFramesOut(p: ExoPlayer): Long =
    p.videoDecoderCounters?.let {
        // Brings the counters up to date before they are read here.
        it.ensureUpdated()
        // Skipped buffers count too, so a decoder that drops frames still shows progress.
        it.renderedOutputBufferCount.toLong() + it.skippedOutputBufferCount + it.skippedInputBufferCount
    } ?: StallWatch.NO_FRAMES

/**
 * Request headers for a stream: non-HLS streams ask for the connection to be closed after the
 * response, and the referrer is sent when there is one.
 */
fun streamHeaders(referrer: String?, hls: Boolean): Map<String, String> = buildMap {
    if (!hls) {
        put("Connection", "close")
    }
    if (referrer != null) {
        put("Referer", referrer)
    }
}
