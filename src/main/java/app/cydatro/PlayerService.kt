/*
 * Runs one ExoPlayer on the main thread and turns its callbacks, a half-second tick and cast
 * receiver reports into a JSON snapshot, which is published through the EventHub whenever a field
 * has been marked dirty. A play request is first resolved from catalog rows into an Item, which
 * holds the stream URL, headers, history keys and an optional link-renewal lambda. The item is
 * then handed to a connected cast session, or built by load() into an HLS or progressive media
 * source. Snapshot fields are shared across threads under lock, catalog writes and link renewals
 * run on one background executor, and their results are posted back to the main handler. Failures
 * and detected stalls go through onError, which reconnects up to MAX_RETRIES times, and a
 * generation counter lets a delayed reconnect see that something else has started since.
 */
package app.cydatro

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import androidx.media3.ui.SubtitleView
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import kotlin.math.ceil

/**
 * The in-app player. Wraps an ExoPlayer drawn on the attached surface and
 * publishes a snapshot on the "player" event channel twice a second.
 *
 * Errors are mapped to short human messages and failing streams get up to
 * five automatic reconnects with a growing delay.
 */
class PlayerService(
    private val ctx: Context,
    private val catalog: Catalog,
    private val sources: SourceManager,
    private val settings: SettingsStore,
    private val hub: EventHub,
) {
    /**
     * Describes one playable stream. json is the wire form sent to clients, and historyKind,
     * sourceId, extId and parentExtId key the history, resume and audio-delay storage. isLive
     * turns an end of stream into a reconnect and enables stall watching.
     */
    class Item(
        val json: JSONObject,
        val url: String,
        val ua: String,
        val referrer: String?,
        val historyKind: String,
        val sourceId: Long,
        val extId: String,
        val parentExtId: String?,
        val isLive: Boolean,
        val title: String,
        val image: String?,
        /** For Stalker streams: obtains a fresh link when this one stops working. */
        val renew: (() -> String)? = null,
    ) {
        /**
         * Copies every field except the URL, so a reconnect with a renewed link keeps the same
         * history and delay keys and the same json.
         */
        fun withUrl(u: String) = Item(json, u, ua, referrer, historyKind, sourceId, extId,
            parentExtId, isLive, title, image, renew)
    }

    /**
     * Player calls, listener callbacks, reconnects and the tick all run on this main-looper
     * handler; other threads post their work to it.
     */
    private val main = Handler(Looper.getMainLooper())
    private var exo: ExoPlayer? = null
    /**
     * The stereo setting the current player was built with; while it is null, the first player()
     * call always builds.
     */
    private var builtStereo: Boolean? = null
    /**
     * Set by attach and cleared by detach; player() attaches it to a newly built player, so a
     * surface given before playback starts is not lost.
     */
    private var surface: SurfaceView? = null
    private var subtitleView: SubtitleView? = null
    // Translation settings the cues were last drawn for; a change redraws
    // them without waiting for the next cue change.
    private var translateWith: Triple<Boolean, String, String>? = null

    // Guards the snapshot fields.
    private val lock = Any()
    /**
     * A single daemon thread, so catalog and settings writes and link renewals run one at a time
     * in submission order and never keep the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "cydatro-player-io").apply { isDaemon = true } }

    /**
     * The item being played or cast; null means idle, and most callbacks and cast reports return
     * early when it is null.
     */
    private var current: Item? = null
    /**
     * Set here to "idle", "loading", "buffering", "playing", "paused", "ended" or "error"; while
     * casting it takes whatever status the receiver reports.
     */
    private var status = "idle"
    /**
     * Seconds, refreshed by tick() from the player or set by castState; duration stays 0 when the
     * stream has none, as on live streams.
     */
    private var position = 0.0
    private var duration = 0.0
    // Buffered seconds ahead of the playhead.
    private var cache = 0.0
    /**
     * Mirrors !playWhenReady and is set by onPlayWhenReadyChanged.
     */
    private var paused = false
    private var seekable = false
    private var muted = false
    /**
     * Kept on the 0..100 scale used by settings; clamped so a stored value outside that range
     * cannot reach the player.
     */
    private var volume = settings.current.volume.coerceIn(0.0, 100.0)
    /**
     * Track lists built by parseTracks, whose ids setTrack decodes; both are replaced with empty
     * arrays when a new item starts.
     */
    private var audio = JSONArray()
    private var subs = JSONArray()
    private var width: Int? = null
    private var height: Int? = null
    /**
     * Stream details filled from the analytics and video-size callbacks; a new item clears them,
     * while a reconnect keeps them.
     */
    private var videoCodec: String? = null
    private var audioCodec: String? = null
    private var decoder: String? = null
    private var fps: Double? = null
    private var channels: Int? = null
    /**
     * One of the modes listed in setAspect.
     */
    private var aspect = "auto"
    // Audio delay in microseconds, read by the audio sink without the lock.
    @Volatile private var audioDelayUs = 0L
    // Caption cues from the last onCues callback, for translation.
    private var cues: List<Cue> = emptyList()
    // When each caption line was first seen, keyed by text, with a counter
    // bumped once per cue update.
    private var captionUpdates = 0
    /**
     * Line text mapped to the cue-update counter and elapsed time at which the line first
     * appeared; showCues uses it to decide which lines are steady enough to translate.
     */
    private val captionSeen = HashMap<String, Pair<Int, Long>>()
    /**
     * Translation results arrive later than the cues they belong to, so the callback posts a
     * redraw and a publish to the main thread.
     */
    private val translator = CaptionTranslator(ctx) {
        main.post { showCues(); update { } }
    }
    /**
     * Posted by showCues to look again at a newest line that was held back; every showCues call
     * removes it first, so at most one is pending.
     */
    private val recheckCaptions = Runnable { showCues() }
    // What the cast receiver reports while casting.
    private var castInfo: JSONObject? = null
    /**
     * While non-null, these replace the local volume and muted values in the snapshot.
     */
    private var castVolume: Double? = null
    private var castMuted: Boolean? = null
    /**
     * Written by play() on the calling thread and read by resumeRequest, which replays it for a
     * cast hand-off or to carry on locally.
     */
    @Volatile private var lastRequest: JSONObject? = null
    /**
     * Reconnect attempts for the current stream; cleared by a new load, by a cast start, and by
     * tick() after 20 seconds of healthy playback.
     */
    private var retries = 0
    /**
     * User-facing failure text; message carries transient text such as the reconnect counter and
     * is cleared when playback becomes ready.
     */
    private var error: String? = null
    private var message: String? = null
    /**
     * Wall-clock time of the last saved resume position, used by saveProgress to write at most
     * once every 10 seconds.
     */
    private var lastSave = 0L
    // Measures the stream's output frame rate, reported to the host for mode switching.
    @Volatile private var rateMeter: FrameRateMeter? = null
    /**
     * Incremented whenever a different item starts, a cast starts or playback stops; a delayed
     * reconnect captures it and gives up when it has changed.
     */
    private var generation = 0
    /**
     * Set under lock whenever a snapshot field changes; flush() publishes only while it is set and
     * clears it, so unchanged state is not republished.
     */
    private var dirty = false
    // Stall checks stand down until this time (elapsed realtime, ms).
    private var stallsHeldUntil = 0L

    /**
     * Consulted by watchForStall; a reconnect resets it, a new item starts a new channel on it,
     * and it is put on hold whenever stall checks do not apply.
     */
    private val stalls = StallWatch()

    // Everything received on the stream connection, for the stall watch.
    private val feed = FeedMeter()

    /**
     * Receives each rendered frame's presentation time in microseconds. When the meter yields a
     * rate, the result is posted together with the meter, so onFrameRate can discard a result from
     * a meter that load() has since replaced.
     */
    private val frameTimes = VideoFrameMetadataListener { tUs, _, _, _ ->
        val meter = rateMeter ?: return@VideoFrameMetadataListener
        val rate = meter.add(tUs) ?: return@VideoFrameMetadataListener
        main.post { onFrameRate(meter, rate) }
    }

    /**
     * Progressive streams are read through this factory. It is given CEA-608 caption formats for
     * accessibility channels 1 and 3, so those caption tracks are offered, and the feed's
     * clock-jump and reach callbacks.
     */
    private val extractors = GuardedExtractorsFactory(
        9,
        listOf(1, 3).map { channel ->
            Format.Builder().setSampleMimeType("application/cea-608").setAccessibilityChannel(channel).build()
        },
        true,
        true,
        feed::noteClockJump,
        feed::noteReach,
    )

    /**
     * The tick loop reposts itself every 500 ms for the life of the service; the network watcher
     * is registered once.
     */
    init {
        main.post(object : Runnable {
            override fun run() {
                tick()
                main.postDelayed(this, 500)
            }
        })
        watchNetwork()
    }

    /** Reconnects a stream that failed while the network was gone. */
    private fun watchNetwork() {
        // Without a ConnectivityManager, a failed stream is not reloaded when the network returns.
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
        // If registration fails, the failure is logged and playback carries on without
        // reconnecting on network changes.
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    main.post {
                        // While casting, the receiver owns playback, so nothing is reloaded here.
                        if (casting() != null) return@post
                        // Only an item left in "error" status is reloaded, and its position is
                        // read under the same lock so the two belong together.
                        val (item, pos) = synchronized(lock) {
                            (if (status == "error") current else null) to position
                        }
                        if (item != null) {
                            Log.i("CydaTro", "Network back: reconnecting ${item.title}")
                            // Loaded as a new stream, which resets the retry count. A non-live
                            // item resumes from its last position once past 5 seconds; a live one
                            // starts at the default position.
                            load(item, if (!item.isLive && pos > 5) pos else null, false)
                        }
                    }
                }
            })
        }.onFailure { e -> Log.w("CydaTro", "Network callback unavailable", e) }
    }

    /**
     * The player may not exist yet, in which case player() attaches the stored surface when it
     * builds one.
     */
    fun attach(view: SurfaceView, subtitles: SubtitleView) {
        surface = view
        subtitleView = subtitles
        exo?.setVideoSurfaceView(view)
    }

    fun detach(view: SurfaceView) {
        // A detach for a view other than the attached one is ignored, so a late detach of an old
        // view cannot clear a newer surface.
        if (surface !== view) return
        exo?.clearVideoSurfaceView(view)
        surface = null
        subtitleView = null
    }

    fun setAudioDelay(seconds: Double): Double {
        // Clamped to ±5 s and rounded to milliseconds: 1.23456 gives 1.235 s and 1,235,000 µs, and
        // -7 gives -5.0 s and -5,000,000 µs.
        val rounded = Math.round(seconds.coerceIn(-5.0, 5.0) * 1000) / 1000.0
        audioDelayUs = (rounded * 1_000_000).toLong()
        // Remembered per programme.
        synchronized(lock) { current }?.let { cur ->
            val all = catalog.setAudioDelay(delayKey(cur), rounded)
            io.execute { runCatching { catalog.storeAudioDelays(all) } }
        }
        update { }
        main.post { flush() }
        return rounded
    }

    /**
     * Episodes share one key per series, such as "series:3:abc", so a delay set on one episode
     * applies to the others; other items use keys such as "movie:3:42".
     */
    private fun delayKey(cur: Item) =
        if (cur.historyKind == "episode" && !cur.parentExtId.isNullOrEmpty())
            "series:${cur.sourceId}:${cur.parentExtId}"
        else "${cur.historyKind}:${cur.sourceId}:${cur.extId}"

    private fun player(): ExoPlayer {
        // Each call reads the current channel setting, so a change takes effect at the next load.
        val stereo = settings.current.audioChannels == "stereo"
        exo?.let { existing ->
            // The audio path is fixed when the player is built: rebuild on a
            // channel setting change only.
            if (builtStereo == stereo) return existing
            // The old player is released before a new one is built, so two players never hold the
            // decoders at once.
            existing.release(); exo = null
        }
        builtStereo = stereo
        val renderers = StereoRenderersFactory(stereo, this, ctx)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)
        // DefaultLoadControl takes minimum buffer 15 s, maximum 50 s, 1.5 s buffered before
        // playback starts and 3 s before it resumes after a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15000, 50000, 1500, 3000)
            .setTargetBufferBytes(DefaultLoadControl.DEFAULT_MUXED_BUFFER_SIZE)
            .build()
        // Passing true lets the player manage audio focus, and handling audio becoming noisy
        // pauses playback when the output route drops, such as when headphones are unplugged.
        val player = ExoPlayer.Builder(ctx, renderers)
            .setLoadControl(loadControl)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true)
            .setHandleAudioBecomingNoisy(true)
            .build()
        player.addListener(listener)
        player.addAnalyticsListener(analytics)
        player.setVideoFrameMetadataListener(frameTimes)
        // Volume is kept as 0..100 and given to the player as 0..1; muted gives 0.
        player.volume = if (muted) 0f else (volume / 100.0).toFloat().coerceIn(0f, 1f)
        surface?.let { player.setVideoSurfaceView(it) }
        exo = player
        return player
    }

    // Downmixes to stereo for the stereo setting. Layouts the mixer cannot
    // fold to two channels pass through unchanged.
    internal fun stereoSink(): AudioSink {
        // For each input of 1 to 8 channels, a constant-power matrix folding to 2 channels is
        // registered. When that matrix cannot be created, an identity matrix keeps the channel
        // count, so that layout is played unchanged.
        val processor = ChannelMixingAudioProcessor().apply {
            for (total in 1..8) {
                putChannelMixingMatrix(runCatching {
                    ChannelMixingMatrix.createForConstantPower(total, 2)
                }.getOrElse { ChannelMixingMatrix.createForConstantPower(total, total) })
            }
        }
        return DefaultAudioSink.Builder()
            .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
            .setAudioProcessors(arrayOf<AudioProcessor>(processor))
            .build()
    }

    /**
     * Text cues are split into trimmed, non-empty lines; a cue without text, such as a bitmap cue,
     * yields none.
     */
    private fun linesOf(cue: Cue): List<String> =
        cue.text?.toString()?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    private fun captionLines(cues: List<Cue>): List<String> = cues.flatMap { linesOf(it) }

    /**
     * Draws the current cues, translated when translation is on and a key is set. Lines are sent
     * for translation only once they look steady, and a cue is shown only with the lines that
     * already have a translation.
     */
    private fun showCues() {
        val view = subtitleView ?: return
        main.removeCallbacks(recheckCaptions)
        val prefs = settings.current
        // With translation off or no key, the raw cues are shown and nothing is sent to the
        // translator.
        if (!prefs.translateSubs || prefs.translateKey.isEmpty()) {
            view.setCues(cues); return
        }
        val now = SystemClock.elapsedRealtime()
        val lines = captionLines(cues)
        var recheck = false
        // The newest line is held back briefly unless the line before it
        // arrived in the same cue update; it is checked again shortly.
        val ready = lines.filterIndexed { index, line ->
            val seen = captionSeen[line] ?: return@filterIndexed false
            if (index < lines.lastIndex || now - seen.second >= 700) return@filterIndexed true
            val settled = index > 0 && captionSeen[lines[index - 1]]?.first == seen.first
            if (!settled) recheck = true
            settled
        }
        // Only the ready lines are requested; the translator is asked again on each redraw.
        translator.request(prefs.translateTo, prefs.translateKey, ready)
        // A failed translation falls back to the untranslated cues.
        if (translator.error != null) {
            view.setCues(cues); return
        }
        // Cues without text pass through unchanged. A text cue keeps only the lines that already
        // have a translation, and a cue with none is dropped until its translation arrives.
        val translated = cues.mapNotNull { cue ->
            if (cue.text == null) return@mapNotNull cue
            val out = linesOf(cue).mapNotNull { translator.get(prefs.translateTo, it) }
            if (out.isEmpty()) null else cue.buildUpon().setText(out.joinToString("\n")).build()
        }
        // The attribution cue is added only when at least one translated text cue is on screen.
        view.setCues(if (translated.any { it.text != null }) translated + GOOGLE_MARK else translated)
        // After 750 ms the held-back line is past the 700 ms limit, so the recheck lets it
        // through.
        if (recheck) main.postDelayed(recheckCaptions, 750)
    }

    /**
     * The snapshot is built under lock and published after the lock is released, so hub.publish
     * never runs while the lock is held.
     */
    private fun flush() {
        val snapshot = synchronized(lock) {
            if (!dirty) return
            dirty = false
            snapshotLocked()
        }
        hub.publish("player", snapshot)
    }

    /** A one-shot snapshot in the same wire shape as the "player" event. */
    fun snapshotJson(): String = synchronized(lock) { snapshotLocked() }

    /**
     * The caller must hold lock. putOpt leaves out null fields, the audio delay is turned back
     * into seconds, and cast-reported volume and mute take precedence over the local values.
     */
    private fun snapshotLocked(): String {
        val state = JSONObject().put("status", status)
            .putOpt("item", current?.json)
            .put("position", position).put("duration", duration).put("seekable", seekable).put("paused", paused)
            .put("cache", cache).put("buffering", 0)
            .put("volume", castVolume ?: volume)
            .put("muted", castMuted ?: muted)
            .put("audio", audio).put("subs", subs).putOpt("width", width).putOpt("height", height)
            .putOpt("videoCodec", videoCodec).putOpt("audioCodec", audioCodec).putOpt("hwdec", decoder)
            .putOpt("fps", fps).putOpt("channels", channels).put("aspect", aspect)
            .put("audioDelay", audioDelayUs / 1e6).putOpt("error", error).putOpt("message", message)
            .put("available", true).putOpt("cast", castInfo)
        val translateError = translator.error
        // A translation error is reported only while translation is switched on.
        return state.putOpt("translateError",
            if (translateError != null && settings.current.translateSubs) translateError else null).toString()
    }

    // ───── commands ──────────────────────────────────────────────────────

    /** Plays `{kind, id}`; returns the item JSON once it is loading. */
    fun play(req: JSONObject): String {
        // Runs on the caller's thread, so the item is resolved before anything is posted to the
        // main thread; lookup and validation failures are thrown back to the caller.
        val kind = req.optString("kind", "live")
        if (catalog.isLockedAdult(kind, req.optLong("id"))) {
            throw SourceException("Adult content is locked. Turn on Show adult content in Settings.")
        }
        val item = resolve(req)
        // Continue from the remembered position unless the caller gives a
        // specific start.
        val start: Double?
        if (item.historyKind == "movie" || item.historyKind == "episode" || item.historyKind == "recording") {
            when {
                req.has("position") -> start = req.optDouble("position")
                req.optBoolean("resume", true) -> {
                    val resume = catalog.getResume(item.historyKind, item.sourceId, item.extId)
                    start = if (resume != null && resume.first > 30 &&
                        (resume.second <= 0 || resume.first < resume.second * 0.95))
                        maxOf(0.0, resume.first - 5) else null
                }
                else -> start = null
            }
        } else start = null
        // Runs while current still holds the previous item, and is forced so the 10-second
        // throttle cannot skip it.
        saveProgress(force = true)   // checkpoint the stream we are leaving
        // The delay stored for the new item's key is applied before loading, so its first audio
        // already uses it.
        audioDelayUs = (catalog.audioDelay(delayKey(item)) * 1_000_000).toLong()
        lastRequest = req
        val cast = core()?.cast
        if (cast != null && cast.connected) {
            // The TV plays it; our player stands down.
            val castFrom = if (item.historyKind == "live" && !item.isLive && req.has("position"))
                req.optDouble("position") else start
            main.post {
                castStart(item)
                cast.load(item, castFrom)
            }
        } else {
            main.post { load(item, start, retry = false) }
        }
        // The history entry is written on the io thread, so play() returns without waiting for it.
        io.execute { runCatching {
            catalog.touchHistory(item.historyKind, item.sourceId, item.extId, item.title, item.image, item.parentExtId)
        } }
        Log.i("CydaTro", "Play ${req.optString("kind")} ${item.title}: ${redact(item.url)}")
        return item.json.toString()
    }

    /**
     * Progress is saved first, while current is still set. The generation bump makes any pending
     * reconnect give up.
     */
    fun stop() {
        saveProgress(force = true)
        main.post {
            casting()?.stopMedia()
            exo?.stop(); exo?.clearMediaItems()
            synchronized(lock) {
                current = null; generation++; status = "idle"; position = 0.0; duration = 0.0
                error = null; message = null; dirty = true
            }
            core()?.host?.setKeepScreenOn(false)
            endFrameRate()
            flush()
        }
    }

    /** value: true pauses, false resumes, null toggles. */
    fun pause(value: Boolean?) = main.post {
        casting()?.let { it.pause(value); return@post }
        exo?.let { it.playWhenReady = if (value == null) !it.playWhenReady else !value }
    }

    /**
     * mode: relative seconds offset (default), "absolute" (seconds),
     * "percent", "live" (jump to live edge).
     */
    fun seek(seconds: Double, mode: String?) = main.post {
        casting()?.let { it.seek(seconds, mode); return@post }
        val p = exo ?: return@post
        when (mode) {
            "live" -> { p.seekToDefaultPosition(); p.playWhenReady = true }
            "absolute" -> p.seekTo(((seconds * 1000).toLong()).coerceAtLeast(0))
            "percent" -> if (p.duration != C.TIME_UNSET)
                p.seekTo((p.duration * seconds.coerceIn(0.0, 100.0) / 100).toLong())
            else -> p.seekTo(maxOf(0L, p.currentPosition + (seconds * 1000).toLong()))
        }
    }

    /**
     * An explicit value wins over delta: at volume 40, delta 7.6 gives 47.6, rounded to 48. Any
     * target above 0 also unmutes, and a mute flag alone only changes muting. The new volume is
     * saved to settings on the io thread.
     */
    fun setVolume(value: Double?, delta: Double?, mute: Boolean?) = main.post {
        casting()?.let { it.volume(value, delta, mute); return@post }
        synchronized(lock) {
            if (mute != null) muted = mute
            var target = value
            if (target == null && delta != null) target = volume + delta
            target?.let { t ->
                val v = Math.round(t).toDouble().coerceIn(0.0, 100.0)
                volume = v
                if (v > 0) muted = false
                // Persisted off the main thread.
                io.execute { runCatching { settings.update(JSONObject().put("volume", v)) } }
            }
            exo?.volume = if (muted) 0f else (volume / 100.0).toFloat()
            dirty = true
        }
    }

    /** type = "audio" | "sub"; id 0 (subs) disables. */
    fun setTrack(type: String, id: Long) = main.post {
        val p = exo ?: return@post
        val params = p.trackSelectionParameters.buildUpon()
        if (type == "sub" && id <= 0) {
            p.trackSelectionParameters = params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
            return@post
        }
        // Our ids encode the group and the index within it (see parseTracks).
        val groupIdx = ((id - 1) / 100).toInt()
        val trackIdx = ((id - 1) % 100).toInt()
        val group = p.currentTracks.groups.getOrNull(groupIdx) ?: return@post
        p.trackSelectionParameters = params
            .setTrackTypeDisabled(if (type == "sub") C.TRACK_TYPE_TEXT else C.TRACK_TYPE_AUDIO, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIdx))
            .build()
    }

    /** Sets the aspect mode, or steps to the next one when mode is unknown. */
    fun setAspect(mode: String?): String {
        val modes = listOf("auto", "16:9", "4:3", "fill", "zoom")
        val chosen: String
        synchronized(lock) {
            chosen = if (mode != null && modes.contains(mode)) mode
                     else modes[(modes.indexOf(aspect) + 1) % modes.size]
            aspect = chosen
            dirty = true
        }
        main.post { core()?.host?.setAspectMode(chosen) }
        return chosen
    }

    /** Hands the video host the rectangle the video is placed in. */
    fun setViewport(x: Double, y: Double, w: Double, h: Double, vw: Double, vh: Double, animate: Int = 0) {
        main.post { core()?.host?.setViewport(x, y, w, h, vw, vh, animate) }
    }

    // ───── internals ─────────────────────────────────────────────────────

    private fun core(): Core? = (ctx as? CydaTroApp)?.core

    /** The cast session while it is connected, else null (our player runs). */
    private fun casting(): CastManager? =
        core()?.cast?.takeIf { it.connected }

    // ───── casting ───────────────────────────────────────────────────────

    /** A cast has begun: our player stops and the item is tracked from the TV. */
    private fun castStart(item: Item) {
        exo?.stop(); exo?.clearMediaItems()
        synchronized(lock) {
            current = item; generation++; retries = 0
            status = "loading"; position = 0.0; duration = 0.0
            error = null; message = null; paused = false; cache = 0.0
            audio = JSONArray(); subs = JSONArray()
            width = null; height = null; videoCodec = null
            audioCodec = null; decoder = null; fps = null; channels = null
            dirty = true
        }
        core()?.host?.setKeepScreenOn(false)
        flush()
    }

    /** Playback state as reported by the cast receiver. */
    internal fun castState(
        status: String, position: Double, duration: Double, paused: Boolean,
        seekable: Boolean, volume: Double?, muted: Boolean?, error: String?,
    ) {
        synchronized(lock) {
            if (current == null) return
            this.status = status; this.position = position; this.duration = duration
            this.paused = paused; this.seekable = seekable
            this.error = error; message = null; cache = 0.0
            castVolume = volume; castMuted = muted
            dirty = true
        }
        flush()
    }

    /** The receiver could not play the item. */
    internal fun castFailed(message: String) {
        synchronized(lock) {
            if (current == null) return
            status = "error"; error = message; this.message = null
            dirty = true
        }
        flush()
    }

    /** The receiver stopped playing. */
    internal fun castStopped() {
        saveProgress(force = true)
        synchronized(lock) {
            current = null; generation++; status = "idle"
            position = 0.0; duration = 0.0; error = null; message = null
            dirty = true
        }
        flush()
    }

    /** The receiver's description, published on change only. */
    internal fun castInfo(info: JSONObject?) {
        synchronized(lock) {
            if (castInfo?.toString() == info?.toString()) return
            castInfo = info
            if (info == null) { castVolume = null; castMuted = null }
            dirty = true
        }
        flush()
    }

    /** Replays what is playing here on the TV, from the current position. */
    internal fun handOffToCast() {
        val req = resumeRequest(afterError = false, toCast = true) ?: return
        io.execute { runCatching { play(req) }.onFailure { e ->
            Log.w("CydaTro", "Moving playback to the TV failed", e)
        } }
    }

    /** The cast session ended; when [here] is set, playback carries on locally. */
    internal fun castEnded(here: Boolean) {
        val resume = if (here) resumeRequest(afterError = true) else null
        synchronized(lock) {
            castInfo = null; castVolume = null; castMuted = null
            dirty = true
        }
        resume?.let { req ->
            io.execute { runCatching { play(req) }.onFailure { e ->
                Log.w("CydaTro", "Carrying on on the phone failed", e)
            } }
            return
        }
        val keep = synchronized(lock) { current != null }
        if (keep) stop() else flush()
    }

    /** The last play request, adjusted to continue from the current position. */
    private fun resumeRequest(afterError: Boolean, toCast: Boolean = false): JSONObject? {
        val last = lastRequest ?: return null
        val (cur, pos, state) = synchronized(lock) { Triple(current, position, status) }
        if (cur == null || state == "idle" || state == "ended" || (state == "error" && !afterError)) return null
        val req = JSONObject(last.toString())
        // A catch-up item has historyKind "live" but isLive false. The whole-minute shift moves
        // start S with 125 s played to S + 120, because 125 / 60 truncates to 2.
        when (cur.historyKind) {
            "episode", "movie" -> if (pos > 5) req.put("position", pos)
            "live" -> if (!cur.isLive && req.has("start")) {
                req.remove("position")
                when {
                    toCast -> req.put("position", pos)
                    // Catch-up: move the programme start on by whole minutes.
                    pos > 60 -> req.put("start", req.getLong("start") + (pos / 60).toLong() * 60)
                }
            }
        }
        return req
    }

    // ───── playback engine ───────────────────────────────────────────────

    private fun isHls(url: String) =
        url.substringBefore('?').endsWith(".m3u8", true) || url.contains(".m3u8?", true) || url.contains("extension=m3u8", true)

    /**
     * Builds the player if needed, resets state, builds the data source and media source for the
     * item, and starts playback. With retry set, the same stream reconnects and keeps its tracks
     * and details; otherwise everything is reset as for a new stream.
     */
    private fun load(item: Item, start: Double?, retry: Boolean) {
        val p = player()
        // A retry is the same stream reconnecting; anything else is a new one.
        if (retry) stalls.reset() else stalls.newChannel()
        feed.newConnection()
        synchronized(lock) {
            current = item
            if (!retry) {
                generation++; retries = 0; position = 0.0; duration = 0.0
                error = null; message = null
                audio = JSONArray(); subs = JSONArray()
                width = null; height = null; videoCodec = null; audioCodec = null
                decoder = null; fps = null; channels = null
                cues = emptyList(); captionSeen.clear()
            }
            status = "loading"; paused = false; dirty = true
        }
        // The connect timeout is 15 s and the read timeout 15 s for live or 30 s otherwise. The
        // feed is attached as transfer listener so the stall watch can count received bytes.
        val factory = DefaultHttpDataSource.Factory()
            .setUserAgent(item.ua)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(if (item.isLive) 15_000 else 30_000)
            .setTransferListener(feed)
            .setDefaultRequestProperties(streamHeaders(item.referrer, isHls(item.url)))
        // file: URLs, used by recordings, are read directly from disk and do not pass through the
        // HTTP factory or its feed listener.
        val dataSource: DataSource.Factory = if (item.url.startsWith("file:")) FileDataSource.Factory()
                                             else factory
        val media = MediaItem.Builder().setUri(item.url)
            .apply { if (isHls(item.url)) setMimeType(MimeTypes.APPLICATION_M3U8) }
            .build()
        // Renewable links fail fast on HTTP errors so a fresh link is fetched.
        val errors = if (item.renew != null) portalErrors else null
        val source: MediaSource = if (isHls(item.url)) {
            HlsMediaSource.Factory(dataSource).setAllowChunklessPreparation(true)
                .apply { if (errors != null) setLoadErrorHandlingPolicy(errors) }
                .createMediaSource(media)
        } else ProgressiveMediaSource.Factory(dataSource, extractors)
            .apply { if (errors != null) setLoadErrorHandlingPolicy(errors) }
            .createMediaSource(media)
        // The start is given in seconds and passed in ms; null starts at the default position (the
        // live edge of a live stream).
        if (start != null) p.setMediaSource(source, (start * 1000).toLong()) else p.setMediaSource(source)
        // A fresh meter measures this stream; a late result from the previous meter is rejected by
        // the identity check in onFrameRate.
        rateMeter = FrameRateMeter()
        // A new item resets the host's frame rate; a reconnect keeps the previous one.
        if (!retry) core()?.host?.setVideoFrameRate(null)
        p.prepare()
        p.playWhenReady = true
        // The screen is kept on from the moment loading starts.
        core()?.host?.setKeepScreenOn(true)
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            val p = exo ?: return
            when (state) {
                // Shown as "buffering" once past the first second, else "loading"; an error status
                // is left as it is.
                Player.STATE_BUFFERING -> update { if (status != "error") status = if (position > 1) "buffering" else "loading" }
                // Becoming ready clears both the error and the reconnect message.
                Player.STATE_READY -> update { status = if (p.playWhenReady) "playing" else "paused"; message = null; error = null }
                Player.STATE_ENDED -> onEnded()
            }
        }
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            val p = exo ?: return
            update {
                paused = !playWhenReady
                if (p.playbackState == Player.STATE_READY) status = if (playWhenReady) "playing" else "paused"
            }
            // Screen on only while something is set to play.
            core()?.host?.setKeepScreenOn(playWhenReady && current != null)
        }
        override fun onPlayerError(e: PlaybackException) = onError(e)
        override fun onTracksChanged(tracks: Tracks) = update { parseTracks(tracks) }
        override fun onVideoSizeChanged(size: VideoSize) {
            // A zero dimension is reported as null; the raw size and pixel ratio still go to the
            // host.
            update { width = size.width.takeIf { it > 0 }; height = size.height.takeIf { it > 0 } }
            core()?.host?.setVideoSize(size.width, size.height, size.pixelWidthHeightRatio)
        }
        // Records when each line first appeared, tagged with the update counter, then redraws.
        override fun onCues(cueGroup: CueGroup) {
            cues = cueGroup.cues
            captionUpdates++
            val now = SystemClock.elapsedRealtime()
            val lines = captionLines(cues)
            // First observation only.
            for (line in lines)
                if (captionSeen[line] == null) captionSeen[line] = captionUpdates to now
            // Lines that left the screen stop being known.
            captionSeen.keys.retainAll(lines.toSet())
            showCues()
        }
    }

    private val analytics = object : AnalyticsListener {
        override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
            // Names starting with c2.android or OMX.google are the platform's software codecs; any
            // other name counts as hardware.
            val soft = decoderName.startsWith("c2.android", true) || decoderName.startsWith("OMX.google", true)
            update { decoder = if (soft) "software" else "hardware" }
        }
        override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
            update {
                videoCodec = codec(format.sampleMimeType)
                // The frame rate is replaced only when the new format declares one; otherwise the
                // previous value is kept.
                fps = format.frameRate.takeIf { it > 0 }?.toDouble() ?: fps
            }
        }
        override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
            update {
                audioCodec = codec(format.sampleMimeType)
                channels = format.channelCount.takeIf { it > 0 }
            }
        }
    }

    /**
     * Maps common MIME types to short labels; any other type falls back to its subtype, so
     * "audio/flac" gives "flac".
     */
    private fun codec(mime: String?): String? = when (mime) {
        null -> null
        "video/avc" -> "h264"
        "video/hevc" -> "hevc"
        "video/av01" -> "av1"
        "video/x-vnd.on2.vp9" -> "vp9"
        "video/mpeg2" -> "mpeg2"
        "audio/mp4a-latm" -> "aac"
        "audio/ac3" -> "ac3"
        "audio/eac3", "audio/eac3-joc" -> "eac3"
        "audio/vnd.dts" -> "dts"
        "audio/mpeg" -> "mp3"
        "audio/mpeg-L2" -> "mp2"
        "audio/opus" -> "opus"
        else -> mime.substringAfter('/')
    }

    /**
     * Builds the audio and subtitle lists from the player's track groups, skipping other track
     * types and audio of unknown type.
     */
    private fun parseTracks(tracks: Tracks) {
        val audioOut = JSONArray()
        val subsOut = JSONArray()
        tracks.groups.forEachIndexed { gi, group ->
            if (group.type != C.TRACK_TYPE_AUDIO && group.type != C.TRACK_TYPE_TEXT) return@forEachIndexed
            for (ti in 0 until group.length) {
                val format = group.getTrackFormat(ti)
                if (format.sampleMimeType == "audio/x-unknown") continue
                // The id encodes the group and the track within it (see setTrack).
                val id = (gi * 100 + ti + 1).toLong()
                // "und" is the tag for an undetermined language and is treated as no language.
                val lang = format.language?.takeIf { it.isNotBlank() && it != "und" }
                val langName = lang?.let { l ->
                    Locale(l).getDisplayLanguage(Locale.ENGLISH).ifBlank { l.uppercase(Locale.ROOT) }
                }
                // The title is chosen in this order: the track label, a caption name, the language
                // name, then a generic name such as "Audio 2".
                val title = format.label ?: captionName(format, langName) ?: langName
                    ?: ((if (group.type == C.TRACK_TYPE_AUDIO) "Audio " else "Subtitles ") + (ti + 1))
                val track = JSONObject().put("id", id).put("title", title).putOpt("lang", lang)
                    .putOpt("codec", codec(format.sampleMimeType))
                    .put("selected", group.isTrackSelected(ti))
                    .putOpt("channels", format.channelCount.takeIf { it > 0 })
                    .putOpt("cc", ccChannel(format))
                if (group.type == C.TRACK_TYPE_AUDIO) audioOut.put(track) else subsOut.put(track)
            }
        }
        audio = audioOut
        subs = subsOut
    }

    /**
     * Returns the CEA-608 caption channel, using 1 when the format does not give one; other
     * formats return null.
     */
    private fun ccChannel(format: Format): Int? = when (format.sampleMimeType) {
        "application/cea-608", "application/x-mp4-cea-608" ->
            format.accessibilityChannel.takeIf { it != Format.NO_VALUE } ?: 1
        else -> null
    }

    /**
     * English on 608 channel 1 gives "English (CC1)", 608 channel 3 with no language gives "CC3
     * (often Spanish)", CEA-708 service 2 gives "CC service 2", and any other format gives null.
     */
    private fun captionName(format: Format, language: String?): String? {
        val cc = ccChannel(format)?.let { "CC$it" }
            ?: if (format.sampleMimeType == "application/cea-708")
                "CC service ${format.accessibilityChannel.takeIf { it != Format.NO_VALUE } ?: 1}"
            else return null
        if (language != null) return "$language ($cc)"
        if (cc == "CC3") return "CC3 (often Spanish)"
        return cc
    }

    private fun onEnded() {
        val cur = synchronized(lock) { current } ?: return
        // A live stream reaching its end goes through the error path, which reconnects it.
        if (cur.isLive) {
            // A live stream has no end: treat it as a failure and reconnect.
            Log.w("CydaTro", "The provider ended the stream: ${cur.title} " +
                "(${feed.summary(exo?.currentPosition ?: 0L)})")
            onError(null)
            return
        }
        update { status = "ended" }
        val total = duration
        // A finished movie, episode or recording is saved with its position equal to its duration,
        // so it counts as watched in full.
        if ((cur.historyKind == "movie" || cur.historyKind == "episode" || cur.historyKind == "recording") && total > 0) {
            io.execute { runCatching {
                catalog.touchHistory(cur.historyKind, cur.sourceId, cur.extId, null, null, cur.parentExtId, total, total)
            } }
        }
        core()?.host?.setKeepScreenOn(false)
        endFrameRate()
    }

    /**
     * Turns a failure into a reconnect or a final error. A stall (e == null with stalled set)
     * reconnects only after the old connections close.
     */
    private fun onError(e: PlaybackException?, stalled: Boolean = false) {
        val cur = synchronized(lock) { current } ?: return
        val code = (e?.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        val text = when {
            code == 403 -> "The provider refused the stream (HTTP 403). The account may be using all of its connections."
            code == 401 -> "The provider rejected the login for this stream (HTTP 401)."
            code == 404 -> "The provider says this stream does not exist (HTTP 404)."
            code == 458 || code == 509 -> "The provider's connection limit was reached."
            e?.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                e?.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
                "This device cannot decode this stream's format."
            e?.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "The stream timed out."
            else -> "The stream could not be played."
        }
        if (e != null) Log.w("CydaTro", "Playback error ${e.errorCodeName} http=$code", e)
        // Client errors are final, except on live streams where 401/404 can be
        // transient, and on streams whose link can be renewed.
        val retryable = !(cur.renew == null && code != null && code < 500 &&
            (!cur.isLive || (code != 401 && code != 404)))
        // attempt -1 marks giving up, and generation 0 is never compared in that case.
        val (gen, resumeAt, attempt) = synchronized(lock) {
            if (retryable && retries < MAX_RETRIES) {
                retries++
                status = "buffering"
                message = "Reconnecting\u2026 ($retries/$MAX_RETRIES)"
                dirty = true
                // A VOD item past 5 seconds resumes where it was; a live item reconnects at its
                // default position.
                Triple(generation, if (!cur.isLive && position > 5) position else null, retries)
            } else {
                status = "error"
                message = null
                error = text
                dirty = true
                Triple(0, null, -1)
            }
        }
        flush()
        if (attempt < 0) {
            core()?.host?.setKeepScreenOn(false)
            endFrameRate()
            return
        }
        val retry = Runnable {
            // Give up if something else started playing meanwhile.
            if (!synchronized(lock) { generation == gen && current === cur }) return@Runnable
            val renew = cur.renew
            if (renew == null) {
                load(cur, resumeAt, true)
                return@Runnable
            }
            // The link is renewed on the io thread. A SourceException ends playback with its
            // message; any other failure is logged and the old link is tried again.
            io.execute {
                val renewed = try {
                    cur.withUrl(renew())
                } catch (ex: SourceException) {
                    main.post {
                        if (synchronized(lock) { generation == gen && current === cur }) fail(ex.message ?: text)
                    }
                    return@execute
                } catch (ex: Exception) {
                    Log.w("CydaTro", "Could not renew the stream link: ${ex.message}")
                    cur
                }
                main.post {
                    if (synchronized(lock) { generation == gen && current === cur }) load(renewed, resumeAt, true)
                }
            }
        }
        // The delay grows with the attempt: 2500, 4000, 5500 and 7000 ms, then 8500 ms capped to
        // 8000 ms for the fifth attempt.
        if (stalled) afterFeedCloses(retry)
        else main.postDelayed(retry, minOf(attempt * 1500L + 1000L, 8000L))
    }

    /**
     * Final failure with a given message, used when link renewal is refused.
     */
    private fun fail(error: String) {
        synchronized(lock) {
            status = "error"; message = null; this.error = error
            dirty = true
        }
        flush()
        core()?.host?.setKeepScreenOn(false)
        endFrameRate()
    }

    // Records the resume position: at most every 10 seconds unless forced.
    private fun saveProgress(force: Boolean) {
        val (cur, pos, dur) = synchronized(lock) { Triple(current, position, duration) }
        cur ?: return
        if (cur.historyKind != "movie" && cur.historyKind != "episode" && cur.historyKind != "recording") return
        if (pos < 5) return
        val t = System.currentTimeMillis()
        if (!force && t - lastSave < 10_000) return
        lastSave = t
        io.execute { runCatching {
            catalog.touchHistory(cur.historyKind, cur.sourceId, cur.extId, null, null, cur.parentExtId, pos, dur)
        } }
    }

    private fun onFrameRate(meter: FrameRateMeter, rate: Double) {
        // The meter is cleared after its first result, so each load reports its rate at most once.
        if (rateMeter !== meter) return   // a measurement for an older stream
        rateMeter = null
        // A rate declared by the stream format takes precedence over the measured one.
        update { if (fps == null) fps = rate }
        // Logged with three decimals, for example 23.976.
        val precise = String.format(Locale.US, "%.3f", rate)
        Log.i("CydaTro", "Measured frame rate: $precise fps")
        core()?.host?.setVideoFrameRate(rate)
    }

    private fun endFrameRate() {
        rateMeter = null
        core()?.host?.clearVideoFrameRate()
    }

    /**
     * Restores pausing on an audio route change once the display switch window is over.
     */
    private val listenForUnplug = Runnable { exo?.setHandleAudioBecomingNoisy(true) }

    /**
     * A display mode switch is coming: for a while, an audio route change
     * does not pause playback and stalls are not acted on.
     */
    fun expectDisplaySwitch() {
        main.removeCallbacks(listenForUnplug)
        exo?.setHandleAudioBecomingNoisy(false)
        main.postDelayed(listenForUnplug, DISPLAY_SWITCH_MS)
        stallsHeldUntil = SystemClock.elapsedRealtime() + DISPLAY_SWITCH_MS
    }

    // Reconnects a progressive live stream that stopped moving.
    private fun watchForStall(p: ExoPlayer) {
        val cur = synchronized(lock) { current } ?: return
        val now = SystemClock.elapsedRealtime()
        val state = p.playbackState
        if (!cur.isLive || isHls(cur.url) || now < stallsHeldUntil || !p.playWhenReady ||
            p.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE ||
            (state != Player.STATE_BUFFERING && state != Player.STATE_READY)) {
            stalls.hold()
            return
        }
        // The watch is given the player's position, buffer, feed bytes and timing marks, and its
        // frame output count. The player is stopped before onError, so the old connection starts
        // closing before the reconnect waits on it.
        if (stalls.isStuck(now, state == Player.STATE_READY, p.currentPosition, p.bufferedPosition,
                feed.bytes.get(), feed.clockJumpFromMs, feed.pictureToMs, feed.soundToMs,
                videoFramesOut(p))) {
            Log.w("CydaTro", "Stream stalled (${stalls.reason}): reconnecting ${cur.title} " +
                "(${feed.summary(p.currentPosition)})")
            p.stop()
            onError(null, stalled = true)
        }
    }

    /** Runs [then] once the feed's connections have closed, or after a short wait. */
    private fun afterFeedCloses(then: Runnable) {
        val deadline = SystemClock.elapsedRealtime() + CLOSE_WAIT_MS
        val wait = object : Runnable {
            override fun run() {
                if (feed.open.get() > 0 && SystemClock.elapsedRealtime() < deadline)
                    main.postDelayed(this, 15)
                else main.postDelayed(then, SETTLE_MS)
            }
        }
        main.post(wait)
    }

    private fun tick() {
        val prefs = settings.current
        val translation = Triple(prefs.translateSubs, prefs.translateTo, prefs.translateKey)
        // A change of translation settings redraws the captions at once, instead of at the next
        // cue change.
        if (translation != translateWith) { translateWith = translation; showCues() }
        casting()?.let { cast ->
            if (synchronized(lock) { current } == null) return
            cast.refresh()
            saveProgress(false)
            return
        }
        val p = exo ?: return
        synchronized(lock) {
            current ?: return
            position = maxOf(0.0, p.currentPosition / 1000.0)
            // An unset or non-positive duration is reported as 0.
            duration = if (p.duration != C.TIME_UNSET && p.duration > 0) p.duration / 1000.0 else 0.0
            cache = maxOf(0.0, (p.bufferedPosition - p.currentPosition) / 1000.0)
            seekable = p.isCurrentMediaItemSeekable
            // Playing well again: the retry budget starts over. While loading, the position is
            // only the resume point.
            if (p.isPlaying && position > 20 && retries > 0) retries = 0
            // Marked dirty on every tick while an item is current, so a snapshot goes out every
            // 500 ms.
            dirty = true
        }
        watchForStall(p)
        saveProgress(false)
        flush()
    }

    /**
     * Runs block under lock, marks the snapshot dirty and publishes it.
     */
    private fun update(block: () -> Unit) {
        synchronized(lock) { block(); dirty = true }
        flush()
    }

    /**
     * Captures the host part, the two path segments after /live/ and the numeric stream id; an
     * extension after the id is dropped.
     */
    private val xtreamLive = Regex("""^(https?://[^/]+(?:/.*?)?)/live/([^/]+)/([^/]+)/(\d+)(?:\.\w+)?$""")

    // ───── item resolution ───────────────────────────────────────────────

    /** User agent and referrer from a channel's stored headers JSON. */
    private fun headers(json: String?): Pair<String?, String?> {
        // A missing value or malformed JSON gives null for both, so the caller falls back to the
        // source's user agent.
        if (json.isNullOrEmpty()) return null to null
        return runCatching {
            val o = JSONObject(json)
            o.s("userAgent") to o.s("referrer")
        }.getOrDefault(null to null)
    }

    /**
     * Null fields are left out of the item JSON.
     */
    private fun itemJson(
        kind: String, id: Long, episodeId: String?, title: String, subtitle: String?,
        image: String?, start: Long?, end: Long?, num: Int?,
    ): JSONObject =
        JSONObject().put("kind", kind).put("id", id).putOpt("episodeId", episodeId).put("title", title)
            .putOpt("subtitle", subtitle).putOpt("image", image).putOpt("start", start).putOpt("end", end)
            .putOpt("num", num)

    /**
     * Turns a {kind, id} request into an Item and throws for a missing row, a missing playlist or
     * an invalid request. Catch-up items are given historyKind "live" and isLive false.
     */
    internal fun resolve(req: JSONObject): Item {
        val kind = req.optString("kind", "live")
        val id = req.optLong("id")
        when (kind) {
            "episode" -> {
                val row = catalog.series(id) ?: throw NoSuchElementException("Series not found.")
                val src = sources.get(row.sourceId) ?: throw NoSuchElementException("Playlist not found.")
                val episodeId = req.optString("episodeId").takeIf { it.isNotEmpty() }
                    ?: throw SourceException("Pick an episode.")
                var title = "Episode"
                val subtitle: String
                val url: String
                var renew: (() -> String)? = null
                when (src.kind) {
                    "stalker" -> {
                        val ep = Catalog.episodesOf(catalog.stalkerSeriesInfo(src, row.extId))
                            .firstOrNull { it.s("id") == episodeId }
                            ?: throw NoSuchElementException("Episode not found.")
                        val cmd = ep.s("cmd")
                        val series = ep.s("series")
                        // The same lambda gives the first link now and is kept as renew for
                        // reconnects.
                        val link = { sources.stalkerLink(src, "vod", cmd, series) }
                        renew = link
                        url = link()
                        ep.s("title")?.let { title = it }
                        subtitle = "${row.name} \u00b7 S${ep.l("season") ?: 1L} E${ep.l("episode_num") ?: 1L}"
                    }
                    "xtream" -> {
                        val ep = Catalog.episodesOf(catalog.seriesInfo(src, row.extId))
                            .firstOrNull { it.s("id") == episodeId }
                            ?: throw NoSuchElementException("Episode not found.")
                        url = sources.client(src).episodeUrl(episodeId, ep.s("container_extension"))
                        ep.s("title")?.let { title = it }
                        subtitle = "${row.name} \u00b7 S${ep.l("season") ?: 1L} E${ep.l("episode_num") ?: 1L}"
                    }
                    else -> {
                        val found = catalog.m3uEpisode(row.id, episodeId)
                            ?: throw NoSuchElementException("Episode not found.")
                        // Positions 0 to 3 of the row are used as the URL, title, season and
                        // episode.
                        url = found[0] as String? ?: throw SourceException("This episode has no stream address.")
                        title = (found[1] as String?) ?: title
                        subtitle = "${row.name} \u00b7 S${found[2]} E${found[3]}"
                    }
                }
                // For episodes extId is the episode id and parentExtId the series extId, so resume
                // is tracked per episode and the audio delay per series.
                return Item(itemJson("episode", row.id, episodeId, title, subtitle, row.poster, null, null, null),
                    url, sources.userAgentFor(src), null, "episode", row.sourceId, episodeId, row.extId,
                    false, title, row.poster, renew)
            }
            "movie" -> {
                val row = catalog.movie(id) ?: throw NoSuchElementException("Movie not found.")
                val src = sources.get(row.sourceId) ?: throw NoSuchElementException("Playlist not found.")
                val renew: (() -> String)? =
                    if (src.kind == "stalker") { { sources.stalkerLink(src, "vod", row.url, null) } } else null
                val url = when {
                    renew != null -> renew()
                    src.kind == "xtream" -> sources.client(src).movieUrl(row.extId, row.container)
                    else -> row.url ?: throw SourceException("This movie has no stream address.")
                }
                return Item(itemJson("movie", row.id, null, row.name, null, row.poster, null, null, null),
                    url, sources.userAgentFor(src), null, "movie", row.sourceId, row.extId, null,
                    false, row.name, row.poster, renew)
            }
            "recording" -> {
                val playable = core()?.recordings?.playable(id)
                    ?: throw NoSuchElementException("Recording not found.")
                val url = Uri.fromFile(File(playable.file)).toString()
                // Recordings use source 0 and their id as extId, and play from a file: URL.
                return Item(itemJson("recording", id, null, playable.title, playable.subtitle, playable.logo, null, null, null),
                    url, settings.current.effectiveUserAgent, null, "recording", 0L, id.toString(), null,
                    false, playable.title, playable.logo)
            }
            "live", "catchup" -> {
                val row = catalog.channel(id) ?: throw NoSuchElementException("Channel not found.")
                val src = sources.get(row.sourceId) ?: throw NoSuchElementException("Playlist not found.")
                val (ua, referrer) = headers(row.headers)
                val userAgent = ua ?: sources.userAgentFor(src)
                if (kind == "live") {
                    val renew: (() -> String)? =
                        if (src.kind == "stalker") { { sources.stalkerLink(src, "itv", row.url, null) } } else null
                    val url = when {
                        renew != null -> renew()
                        src.kind == "xtream" -> sources.client(src).liveUrl(row.extId, src.output)
                        else -> row.url ?: throw SourceException("This channel has no stream address.")
                    }
                    return Item(itemJson("live", row.id, null, row.name, null, row.logo, null, null, row.num),
                        url, userAgent, referrer, "live", row.sourceId, row.extId, null,
                        true, row.name, row.logo, renew)
                }
                // Catch-up needs start and end in epoch seconds, with end after start and start no
                // later than now().
                if (!req.has("start")) throw SourceException("Pick a programme to watch.")
                val start = req.getLong("start")
                if (!req.has("end")) throw SourceException("Pick a programme to watch.")
                val end = req.getLong("end")
                if (end <= start) throw SourceException("Pick a programme to watch.")
                if (start > now()) throw SourceException("That programme has not started yet.")
                // The channel needs a catch-up mode or a positive number of catch-up days.
                if (row.catchup == null && row.catchupDays <= 0) throw SourceException("This channel has no catch-up.")
                val url = if (src.kind == "xtream" || row.catchup == "xc") xtreamCatchup(src, row, start, end)
                          else m3uCatchup(row, start, end)
                              ?: throw SourceException("Catch-up is not available for this channel.")
                // The title is looked up one second after the start, inside the programme rather
                // than on its boundary.
                val title = catalog.programTitleAt(row.id, start + 1) ?: row.name
                return Item(itemJson("catchup", row.id, null, title, row.name, row.logo, start, end, row.num),
                    url, userAgent, referrer, "live", row.sourceId, row.extId, null,
                    false, title, row.logo)
            }
        }
        throw SourceException("Unknown item type.")
    }

    /** Xtream timeshift link, from the API or from an Xtream-shaped live URL. */
    private fun xtreamCatchup(src: SourceRecord, ch: Catalog.ChannelRow, start: Long, end: Long): String {
        // Times are formatted in the account's time zone, or in UTC when none is stored.
        val account = Account.fromStored(src.accountJson)
        val tz = account?.timezone?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getTimeZone("UTC")
        fun stamp(t: Long): String {
            val f = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
            f.timeZone = tz; return f.format(Date(t * 1000))
        }
        // Minutes rounded up, at least 1: a span of 3601 s gives 61.
        val duration = maxOf(1, ceil((end - start) / 60.0).toInt())
        return if (src.kind == "xtream") sources.client(src).timeshiftUrl(ch.extId, stamp(start), duration)
        else {
            val m = xtreamLive.find(ch.url ?: "")
                ?: throw SourceException("Catch-up is not available for this channel.")
            "${m.groupValues[1]}/timeshift/${m.groupValues[2]}/${m.groupValues[3]}/$duration/${stamp(start)}/${m.groupValues[4]}.ts"
        }
    }

    /** Builds an M3U channel's catch-up link from its catchup mode and source template. */
    private fun m3uCatchup(ch: Catalog.ChannelRow, start: Long, end: Long): String? {
        val live = ch.url ?: return null
        val qs = if (live.contains('?')) "&" else "?"
        val now = now()
        val template = ch.catchupSource
        when (ch.catchup) {
            "flussonic", "fs", "flussonic-ts", "flussonic-hls" -> {
                // .../index.m3u8 -> .../archive-<start>-<duration>.m3u8
                val slash = live.lastIndexOf('/')
                if (slash < 0) return null
                val base = live.substring(0, slash)
                val ext = if (live.contains(".m3u8", true)) "m3u8" else "ts"
                return "$base/archive-$start-${end - start}.$ext"
            }
            "append" -> {
                return if (template != null) live + expand(template, start, end, now) else null
            }
            "shift", "timeshift" -> return "$live${qs}utc=$start&lutc=$now"
        }
        if (template == null) {
            return "$live${qs}utc=$start&lutc=$now"
        }
        val resolved = expand(template, start, end, now)
        return if (resolved.startsWith("http", ignoreCase = true)) resolved else live + resolved
    }

    /** Token expansion for catchup-source templates. */
    private fun expand(template: String, start: Long, end: Long, now: Long): String {
        val utc = TimeZone.getTimeZone("UTC")
        var expanded = template
            .replace("\${start}", "$start").replace("{utc}", "$start").replace("{start}", "$start")
            .replace("\${end}", "$end").replace("{utcend}", "$end").replace("{end}", "$end")
            .replace("\${now}", "$now").replace("\${timestamp}", "$now").replace("{lutc}", "$now").replace("{now}", "$now")
            .replace("\${duration}", "${end - start}")
            .replace("{duration:60}", "${(end - start) / 60}").replace("{duration}", "${end - start}")
            .replace("\${offset}", "${now - start}").replace("{offset}", "${now - start}")
        for ((token, pattern) in listOf("{Y}" to "yyyy", "{m}" to "MM", "{d}" to "dd", "{H}" to "HH", "{M}" to "mm", "{S}" to "ss"))
            expanded = expanded.replace(token, run {
                val f = SimpleDateFormat(pattern, Locale.US); f.timeZone = utc
                f.format(Date(start * 1000))
            })
        return expanded
    }

    /** Shifts the reported audio position by the audio delay. */
    internal inner class DelayedSink(sink: AudioSink) : ForwardingAudioSink(sink) {
        /**
         * Adds the audio delay to each reported position; an unset position passes through, and
         * the result is clamped at 0, so 2,000,000 µs with a -5,000,000 µs delay gives 0.
         */
        override fun getCurrentPositionUs(sourceEnded: Boolean): Long {
            val pos = super.getCurrentPositionUs(sourceEnded)
            if (pos == AudioSink.CURRENT_POSITION_NOT_SET) return pos
            return maxOf(0L, pos + audioDelayUs)
        }
    }

    companion object {
        /**
         * CLOSE_WAIT_MS bounds the wait for old connections to close, and SETTLE_MS is the pause
         * after it.
         */
        private const val CLOSE_WAIT_MS = 1500L
        private const val DISPLAY_SWITCH_MS = 10000L
        private const val MAX_RETRIES = 5
        private const val SETTLE_MS = 250L

        // Attribution shown with translated captions.
        private val GOOGLE_MARK: Cue = Cue.Builder()
            .setText("Powered by Google Translate")
            .setTextSize(0.03f, Cue.TEXT_SIZE_TYPE_FRACTIONAL)
            .setLine(0.03f, Cue.LINE_TYPE_FRACTION)
            .setLineAnchor(Cue.ANCHOR_TYPE_START)
            .setPosition(0.97f)
            .setPositionAnchor(Cue.ANCHOR_TYPE_END)
            .build()

        // HTTP errors on renewable links are not retried by the player, so
        // the reconnect logic can fetch a fresh link.
        private val portalErrors = object : DefaultLoadErrorHandlingPolicy() {
            // Returning C.TIME_UNSET for an HTTP response error tells the player not to retry the
            // load, so the error reaches onError.
            override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
                if (info.exception is HttpDataSource.InvalidResponseCodeException)
                    return C.TIME_UNSET
                return super.getRetryDelayMsFor(info)
            }
        }
    }
}
