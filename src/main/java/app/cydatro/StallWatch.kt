package app.cydatro

import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.abs

/**
 * Decides when a stream has stopped playing: picture frozen, sound or picture running late,
 * position standing still. The caller samples its own player and hands the readings in; this
 * only watches them over time.
 */
class StallWatch {
    /** Whether the position has moved since the stream was last reset. */
    private var played = false
    /**
     * Start of the current watch, or NOT_WATCHING when the next check starts a new one.
     */
    private var sinceMs = NOT_WATCHING
    private var positionMs = 0L
    private var bufferedMs = 0L
    private var bytes = 0L
    private var lastCheckMs = NOT_WATCHING
    private var frames = NO_FRAMES
    private var framesCheckMs = NOT_WATCHING
    private var framesSinceMs = NOT_WATCHING
    private var pictureMoving = false
    private var quickReconnects = 0
    var reason = ""
        private set

    /**
     * Keeps quickReconnects, so reconnects within one channel share the budget; newChannel clears
     * it.
     */
    fun reset() {
        played = false
        sinceMs = NOT_WATCHING
        pictureMoving = false
        frames = NO_FRAMES
    }

    fun newChannel() {
        reset()
        quickReconnects = 0
    }

    /** Drops the current watch, so the time spent until the next check does not count as a stall. */
    fun hold() {
        sinceMs = NOT_WATCHING
        frames = NO_FRAMES
    }

    /**
     * Whether the stream has been stuck long enough to reconnect; [reason] says why.
     * [pictureToMs] and [soundToMs] are how far picture and sound are buffered, compared
     * against [positionMs]; both [NO_TIME] when unknown. [framesOut] is the video frame
     * count from [videoFramesOut], or [NO_FRAMES] when the renderer cannot say.
     */
    fun isStuck(
        nowMs: Long,
        ready: Boolean,
        positionMs: Long,
        bufferedMs: Long,
        bytesIn: Long,
        jumpFromMs: Long = NO_JUMP,
        pictureToMs: Long = NO_TIME,
        soundToMs: Long = NO_TIME,
        framesOut: Long = NO_FRAMES,
    ): Boolean {
        // A gap over MAX_CHECK_GAP_MS between checks restarts the watch, so time the caller spent
        // not sampling never counts towards a stall.
        val slept = nowMs - lastCheckMs > MAX_CHECK_GAP_MS
        lastCheckMs = nowMs
        if (isPictureFrozen(nowMs, ready, framesOut, slept)) {
            // A frozen picture draws on the same quick-reconnect budget as a late track.
            quickReconnects++
            reason = "picture frozen"
            return true
        }
        val soundLate = isSoundLate(positionMs, pictureToMs, soundToMs)
        val pictureLate = !soundLate && isPictureLate(positionMs, pictureToMs, soundToMs)
        val lateAny = soundLate || pictureLate
        val positionMoved = abs(positionMs - this.positionMs) >= MOVED_MS
        // A growing buffer restarts the watch only while not ready and with no track late.
        val bufferingGrew = !ready && !lateAny && bufferedMs - this.bufferedMs >= MOVED_MS
        if (sinceMs == NOT_WATCHING || slept || positionMoved || bufferingGrew) {
            // On the first sample of a watch the stored position is stale, so only movement inside
            // a running watch marks the stream as played.
            if (sinceMs != NOT_WATCHING && positionMoved) {
                played = true
                // The quick-reconnect count is cleared only once playback reaches a minute, so a
                // stream that keeps failing soon after reconnecting runs out of quick retries.
                if (positionMs >= QUICK_RECONNECTS_BACK_MS) {
                    quickReconnects = 0
                }
            }
            sinceMs = nowMs
            this.positionMs = positionMs
            this.bufferedMs = bufferedMs
            bytes = bytesIn
            return false
        }
        val jumpedBack = played && jumpFromMs != NO_JUMP && positionMs <= jumpFromMs + JUMP_MARGIN_MS
        val quickRetry = lateAny && quickReconnects < MAX_QUICK_RECONNECTS
        // The first match wins. For example, a late track gets 2 s on each of the first three
        // reconnects, then 60 s.
        val limit = when {
            jumpedBack -> JUMP_LIMIT_MS
            quickRetry -> LATE_LIMIT_MS
            lateAny -> LATE_WAIT_MS
            played -> STALL_LIMIT_MS
            else -> START_LIMIT_MS
        }
        // A stall is reported only once the limit has passed and more bytes have arrived since the
        // watch began; with no new bytes this keeps returning false.
        if (nowMs - sinceMs < limit || bytesIn <= bytes) return false
        reason = when {
            jumpedBack -> "clock jumped back"
            soundLate -> "sound late"
            pictureLate -> "picture late"
            else -> "standing still"
        }
        // A jump back never uses up a quick retry.
        if (quickRetry && !jumpedBack) quickReconnects++
        return true
    }

    /** Picture buffered well ahead while the sound has almost run out. */
    private fun isSoundLate(positionMs: Long, pictureToMs: Long, soundToMs: Long): Boolean =
        pictureToMs != NO_TIME &&
            pictureToMs - positionMs >= (if (played) LATE_LEAD_MS else START_LATE_LEAD_MS) &&
            (soundToMs == NO_TIME || soundToMs - positionMs < SOUND_LOW_MS)

    /**
     * Sound buffered well ahead while the picture has almost run out; only judged once
     * the stream has played.
     */
    private fun isPictureLate(positionMs: Long, pictureToMs: Long, soundToMs: Long) =
        played && pictureToMs != NO_TIME && soundToMs != NO_TIME &&
            soundToMs - positionMs >= LATE_LEAD_MS && pictureToMs - positionMs < PICTURE_LOW_MS

    /**
     * Frame count standing still for [FROZEN_PICTURE_MS] on a ready player, after the
     * picture has been seen moving at [MOVING_FPS] or more.
     */
    private fun isPictureFrozen(nowMs: Long, ready: Boolean, framesOut: Long, slept: Boolean): Boolean {
        val previousFrames = frames
        val elapsedMs = nowMs - framesCheckMs
        frames = framesOut
        framesCheckMs = nowMs
        // A falling count is treated like a missing one.
        if (framesOut == NO_FRAMES || previousFrames == NO_FRAMES || slept || !ready ||
            framesOut < previousFrames
        ) {
            // No usable sample: restart the frozen timer
            framesSinceMs = nowMs
            return false
        }
        if (framesOut > previousFrames) {
            // For example, 25 frames over 1,000 ms gives 25,000 >= 10 × 1,000, so the picture
            // counts as moving. Slower progress still restarts the frozen timer.
            if ((framesOut - previousFrames) * 1000 >= MOVING_FPS * elapsedMs) pictureMoving = true
            framesSinceMs = nowMs
            return false
        }
        // Once MAX_QUICK_RECONNECTS is reached, a frozen picture is no longer reported and the
        // other checks decide.
        return pictureMoving && quickReconnects < MAX_QUICK_RECONNECTS &&
            nowMs - framesSinceMs >= FROZEN_PICTURE_MS
    }

    companion object {
        private const val NOT_WATCHING = -1L
        private const val START_LIMIT_MS = 30_000L
        private const val STALL_LIMIT_MS = 12_000L
        private const val MAX_CHECK_GAP_MS = 2_000L
        private const val JUMP_LIMIT_MS = 1_000L
        private const val JUMP_MARGIN_MS = 1_000L
        /** Lead one track needs over the other, once played, to count as late. */
        private const val LATE_LEAD_MS = 4_000L
        private const val START_LATE_LEAD_MS = 8_000L
        private const val PICTURE_LOW_MS = 1_000L
        private const val SOUND_LOW_MS = 500L
        private const val LATE_WAIT_MS = 60_000L
        /** Reconnects allowed at the short [LATE_LIMIT_MS] before waiting longer. */
        private const val MAX_QUICK_RECONNECTS = 3
        private const val QUICK_RECONNECTS_BACK_MS = 60_000L
        private const val LATE_LIMIT_MS = 2_000L
        private const val MOVED_MS = 200L
        /** No frame count available. */
        const val NO_FRAMES = -1L
        /** Frame rate above which the picture counts as moving. */
        private const val MOVING_FPS = 10
        /** No buffered position known for a track. */
        const val NO_TIME = Long.MIN_VALUE
        private const val FROZEN_PICTURE_MS = 3_000L
        const val NO_JUMP = NO_TIME
    }
}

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
