/*
 * Runs a grid of two or four live channels, each tile owning its own ExoPlayer and SurfaceView
 * placed inside an attached FrameLayout from boxes sent by setViewports. Public calls may come
 * from any thread; they hop onto the main looper through onMain or onMainNow, so tile state, the
 * closing list and layout change only on main, while history writes and link renewals run on one
 * background executor. Player callbacks, a periodic stall check and a network callback all lead
 * into onError, which retries, renews the link or fails the tile. Every state change ends in
 * publish, which stores the JSON snapshot under lock and sends it to the hub.
 */
package app.cydatro

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Up to four live channels at once — a native ExoPlayer per tile, drawn as
 * SurfaceViews.
 *
 * Publishes its state as {active,focus,paused,tiles[]} JSON.
 */
class MultiviewService(
    private val ctx: Context,
    private val catalog: Catalog,
    private val settings: SettingsStore,
    private val player: PlayerService,
    private val hub: EventHub,
) {
    /**
     * Every tile mutation and every layout change is posted to or run on this handler's looper.
     */
    private val main = Handler(Looper.getMainLooper())

    // Background work (history writes, link renewals) off the main thread.
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "cydatro-multiview-io").apply { isDaemon = true }
    }

    /** Per-tile mutable state. Index 0..3; inactive tiles hold a null channel. */
    inner class Tile(val index: Int) {
        var channelId: Long? = null
        var item: PlayerService.Item? = null
        /**
         * One of idle, loading, buffering, playing, paused or error; set by load, TileListener,
         * onError and fail, and copied into the snapshot.
         */
        var status: String = "idle"
        var error: String? = null
        var message: String? = null
        var width = 0
        var height = 0
        var pixelRatio = 1f
        /**
         * Reconnect attempts since the last fresh load; onError stops at MAX_RETRIES and clears
         * this after a long enough READY spell.
         */
        var retries = 0
        var played = false // ever reached STATE_READY
        var readyAt = 0L   // when READY was last reached — earns the retry budget
        var exo: ExoPlayer? = null
        var view: SurfaceView? = null
        /**
         * stopStream swaps in a new counter and moves the old one to closing; load treats a
         * counter at or below zero as closed.
         */
        var connections = AtomicInteger() // open upstream connections for the link
        /**
         * Captured by load's wait loop and onError's delayed retry; any stopStream bumps it, so
         * those callbacks see a mismatch and return without acting.
         */
        var generation = 0 // bumped to invalidate async callbacks for this tile
        val stalls = StallWatch()
        val feed = FeedMeter()
        // Offset added to the audio position in the audio sink. Set once per
        // channel; read on the audio thread.
        @Volatile var delayUs: Long = 0
        // One factory for the tile's lifetime.
        val extractors = GuardedExtractorsFactory(
            tsFlags = 9,
            onClockJump = feed::noteClockJump,
            onReach = feed::noteReach,
        )
    }

    /**
     * Fixed at MULTIVIEW_MAX tiles whose index equals their position; count says how many of them
     * are shown.
     */
    private val tiles: List<Tile> = List(MULTIVIEW_MAX) { Tile(it) }

    /**
     * Volatile because stop reads it on the caller's thread before posting to main.
     */
    @Volatile private var active = false
    private var count = 0
    private var focus = 0
    private var paused = false

    // Tile boxes are pushed by setViewports in source pixels (vw × vh) and
    // scaled to the container.
    private var container: FrameLayout? = null
    /**
     * A null entry, or a width or height under 2, hides that tile in layout.
     */
    private var rects: List<DoubleArray?> = emptyList() // l,t,w,h per tile, source px
    private var vw = 0.0
    private var vh = 0.0

    // Connection counters of stopped streams whose upstream connections haven't
    // closed yet. Mutated only on main.
    private val closing = mutableListOf<AtomicInteger>()

    /**
     * Guards lastJson only; all other state relies on main-thread confinement.
     */
    private val lock = Any()

    // The last published snapshot; written only under `lock`, read through
    // snapshotJson().
    private var lastJson = inactiveJson()

    /** Runs [block] on main and waits up to 5 s for its result. @AnyThread */
    private fun <T> onMain(block: () -> T): T {
        // Already on main, the block runs inline, because waiting on the latch here would block
        // the very looper that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val done = CountDownLatch(1)
        // Written on main and read only after await returns; the latch gives the reader a view of
        // that write.
        var result: Result<T>? = null
        main.post {
            result = runCatching(block)
            done.countDown()
        }
        // On timeout the caller gets a SourceException, but the posted block still runs later on
        // main.
        if (!done.await(5, TimeUnit.SECONDS)) throw SourceException("The player is busy. Try again.")
        return result!!.getOrThrow()
    }

    /**
     * Fire-and-forget: runs inline on main, otherwise posts, and never waits for the block.
     */
    private fun onMainNow(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            main.post(block)
        }
    }

    // Every STALL_CHECK_MS while active, checks each shown tile for a stall.
    private val watchStalls = object : Runnable {
        override fun run() {
            // Once inactive the chain ends by not rescheduling; set starts it again when the grid
            // activates.
            if (!active) return
            val now = SystemClock.elapsedRealtime()
            // Only the count shown tiles are checked; hidden tiles beyond count are skipped.
            for (i in 0 until count) watchForStall(tiles[i], now)
            main.postDelayed(this, STALL_CHECK_MS)
        }
    }

    init {
        watchNetwork()
    }

    // When the network comes back, tiles that ended in an error are reloaded.
    private fun watchNetwork() {
        // A missing service or a refused registration only leaves reconnect-on-network off; the
        // rest of the class still works.
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    main.post {
                        if (!active) return@post
                        tiles.forEach { t ->
                            val item = t.item
                            // Reloads with retrying false, so the retry budget, error and size
                            // start over.
                            if (t.status == "error" && item != null) load(t, item, false)
                        }
                    }
                }
            })
        }.onFailure { Log.w("CydaTro", "Multiview network callback unavailable", it) }
    }

    private fun host(): VideoHost? = (ctx as? CydaTroApp)?.core?.host

    // The container the tile surfaces are drawn into.
    fun attach(view: FrameLayout) {
        onMainNow {
            container = view
            // Only a change in width or height re-lays tiles, since boxes scale with the
            // container's size, not its position.
            view.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, orr, ob ->
                if (r - l != orr - ol || b - t != ob - ot) tiles.forEach { layout(it) }
            }
            // Tiles whose players started before a container existed get their surfaces now.
            tiles.forEach { if (it.exo != null) ensureView(it) }
        }
    }

    fun detach(view: FrameLayout) {
        onMainNow {
            // A detach for a container other than the current one is ignored, so a late detach
            // can't tear down a grid shown in a newer view.
            if (container !== view) return@onMainNow
            stopNow()
            container = null
        }
    }

    private fun ensureView(t: Tile): SurfaceView? {
        val c = container ?: return null
        // The existing view is reused only while it is still a child of the current container;
        // otherwise a new one is made.
        t.view?.let { if (it.parent === c) return it }
        // Starts hidden at 1×1 until layout gives it a real box.
        val v = SurfaceView(c.context).apply { visibility = View.GONE }
        c.addView(v, FrameLayout.LayoutParams(1, 1))
        t.view = v
        t.exo?.setVideoSurfaceView(v)
        layout(t)
        return v
    }

    private fun dropView(t: Tile) {
        val v = t.view ?: return
        t.exo?.clearVideoSurfaceView(v)
        (v.parent as? FrameLayout)?.removeView(v)
        t.view = null
    }

    /**
     * Fits the video into the tile's box at its display aspect and centres it. Example: container
     * 1920×1080, vw 960, vh 540 gives sx = sy = 2; box 0,0,480,270 becomes 960×540; a 1440×1080
     * video with ratio 1 has dar 1.33, so w shrinks to 720 and leftMargin is (960 − 720) / 2 =
     * 120.
     */
    private fun layout(t: Tile) {
        val v = t.view ?: return
        val c = container ?: return
        val r = rects.getOrNull(t.index)
        val cw = c.width.toFloat()
        val ch = c.height.toFloat()
        // Hidden when the tile has no box, isn't among the shown tiles, or the container or source
        // area has no size yet.
        if (r == null || t.index >= count || cw <= 0f || ch <= 0f || vw <= 0.0 || vh <= 0.0 ||
            r[2] < 2.0 || r[3] < 2.0
        ) {
            v.visibility = View.GONE
            return
        }
        val sx = cw / vw.toFloat()
        val sy = ch / vh.toFloat()
        var w = r[2].toFloat() * sx
        var h = r[3].toFloat() * sy
        // Pixel ratio widens or narrows the stored size; before any size is known the box assumes
        // 16:9.
        val dar = if (t.width > 0 && t.height > 0) t.width * t.pixelRatio / t.height else 16f / 9f
        // Whichever side is too long for dar is shortened, pillarboxing or letterboxing inside the
        // box.
        if (w / h > dar) w = h * dar else h = w / dar
        val params = FrameLayout.LayoutParams(
            w.roundToInt().coerceAtLeast(1),
            h.roundToInt().coerceAtLeast(1),
        )
        params.leftMargin = (r[0].toFloat() * sx + (r[2].toFloat() * sx - w) / 2).roundToInt()
        params.topMargin = (r[1].toFloat() * sy + (r[3].toFloat() * sy - h) / 2).roundToInt()
        v.layoutParams = params
        v.visibility = View.VISIBLE
    }

    /**
     * Shows 2 tiles, or 4 when more than two ids are given. Null/<=0 entries stay
     * idle; [focusIndex] picks the tile with sound. @AnyThread
     */
    fun set(ids: List<Long?>, focusIndex: Int): String {
        // Example: three ids give four tiles with the fourth idle; one id gives two tiles with the
        // second idle.
        val capacity = if (ids.size > 2) MULTIVIEW_MAX else 2
        // Ids past the list's end, null or at most zero become null, meaning an idle tile.
        val requested = List(capacity) { ids.getOrNull(it)?.takeIf { it > 0 } }
        val wasActive = active
        // Read on main because tile fields are confined there.
        val currentIds = onMain { tiles.map { it.channelId } }
        val prepared = linkedMapOf<Int, Result<Pair<PlayerService.Item, Long>>>()
        for (index in 0 until capacity) {
            val id = requested[index] ?: continue
            // A channel already playing in the same slot of an active grid isn't resolved again
            // and keeps playing.
            if (wasActive && currentIds.getOrNull(index) == id) continue
            // Resolution runs on the caller's thread, outside main; each failure is kept as its
            // own Result so one bad channel doesn't block the others.
            prepared[index] = runCatching {
                if (catalog.isLockedAdult("live", id)) {
                    throw SourceException("Adult content is locked. Turn on Show adult content in Settings.")
                }
                val item = player.resolve(JSONObject().put("kind", "live").put("id", id))
                // The catalog value is scaled by a million into microseconds for delayUs; for
                // example 0.25 becomes 250,000.
                item to (catalog.audioDelay("live:${item.sourceId}:${item.extId}") * 1_000_000).toLong()
            }
        }

        // Stops the single-channel player before the grid takes over.
        if (!wasActive) player.stop()

        return onMain {
            // First activation only: marks the host as in multiview and starts one stall-check
            // chain, removing any pending one first.
            if (!active) {
                active = true
                paused = false
                host()?.setMultiview(true)
                main.removeCallbacks(watchStalls)
                main.postDelayed(watchStalls, STALL_CHECK_MS)
            }
            count = capacity
            for (tile in tiles) {
                // Stops streams that are out of range, emptied or about to change; unchanged tiles
                // are left playing.
                if (tile.index >= capacity || requested[tile.index] == null || tile.index in prepared) stopStream(tile)
            }
            for (tile in tiles) {
                val id = if (tile.index < capacity) requested[tile.index] else null
                if (id == null) {
                    // Emptied slots are cleared fully, dropping their surface too.
                    if (tile.channelId != null || tile.exo != null) clear(tile)
                    continue
                }
                // No prepared entry means the channel is unchanged, so the tile keeps its stream.
                val result = prepared[tile.index] ?: continue
                tile.channelId = id
                // A failed resolve leaves the tile in error with no player, holding the failure's
                // message.
                val item = result.getOrElse { error ->
                    release(tile)
                    tile.item = null
                    tile.status = "error"
                    tile.message = null
                    tile.error = error.message ?: "This channel can't be played."
                    null
                } ?: continue
                tile.delayUs = item.second
                load(tile, item.first, false)
                // The history write goes to the background executor; its failures are swallowed.
                io.execute {
                    runCatching {
                        catalog.touchHistory(
                            item.first.historyKind, item.first.sourceId, item.first.extId,
                            item.first.title, item.first.image, item.first.parentExtId,
                        )
                    }
                }
            }
            // Clamped into the shown tiles, so an out-of-range index lands on the first or last
            // one.
            this.focus = focusIndex.coerceIn(0, capacity - 1)
            routeAudio()
            tiles.forEach { layout(it) }
            publish()
        }
    }

    /** Move sound focus to one tile (others go silent). @AnyThread */
    fun focus(index: Int): String = onMain {
        if (active) {
            // max keeps the range valid even when count is zero.
            focus = index.coerceIn(0, max(0, count - 1))
            routeAudio()
            publish()
        }
        buildJson()
    }

    /** Where each tile should sit, in source pixels of a vw × vh area. @AnyThread */
    fun setViewports(list: List<DoubleArray?>, vw: Double, vh: Double) {
        // Posted without waiting, and applied in the order received; layout reads these only on
        // main.
        main.post {
            this.rects = list
            this.vw = vw
            this.vh = vh
            tiles.forEach { layout(it) }
        }
    }

    /**
     * Reloads a tile only if it still holds an item, as a fresh load with a full retry budget.
     */
    fun retry(index: Int): String = onMain {
        val tile = tiles.getOrNull(index)
        val item = tile?.item
        if (active && tile != null && item != null) {
            load(tile, item, false)
            publish()
        }
        buildJson()
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    fun pause(value: Boolean?): String = onMain {
        if (active) {
            // A null value toggles; the flag also seeds playWhenReady for streams started later.
            this.paused = value ?: !this.paused
            tiles.forEach { it.exo?.playWhenReady = !this.paused }
            publish()
        }
        buildJson()
    }

    /** Tear everything down. @AnyThread */
    fun stop() {
        // Cheap exit from any thread through the volatile flag before anything is posted.
        if (!active) return
        onMainNow { stopNow() }
    }

    /** The current snapshot, for the renderer. @AnyThread */
    fun snapshotJson(): String = synchronized(lock) { lastJson }

    // ── Internals ─────────────────────────────────────────────────────────

    private fun stopNow() {
        // Checked again on main, since a queued stopNow may run after another one already
        // finished.
        if (!active) return
        tiles.forEach { clear(it) }
        active = false
        count = 0
        paused = false
        host()?.setMultiview(false)
        publish()
    }

    /**
     * Unlike release, also drops the surface and wipes every per-channel field back to idle.
     */
    private fun clear(t: Tile) {
        release(t)
        dropView(t)
        t.channelId = null
        t.item = null
        t.status = "idle"
        t.error = null
        t.message = null
        t.width = 0
        t.height = 0
        t.retries = 0
        t.played = false
        t.readyAt = 0
    }

    /**
     * The generation bump happens even with no player, so pending waits and retries still die. The
     * player is stopped but kept, and its counter joins closing so the next load can wait for
     * those connections.
     */
    private fun stopStream(t: Tile) {
        t.generation++
        val exo = t.exo ?: return
        exo.stop()
        closing.add(t.connections)
        t.connections = AtomicInteger()
    }

    /**
     * Stops the stream first, then nulls exo before releasing it, so TileListener callbacks
     * arriving later find no player and return.
     */
    private fun release(t: Tile) {
        stopStream(t)
        val exo = t.exo ?: return
        t.exo = null
        t.view?.let { exo.clearVideoSurfaceView(it) }
        exo.release()
    }

    /**
     * Treats a URL as HLS when its path before any query ends in .m3u8, when .m3u8? appears
     * anywhere, or when it has extension=m3u8, all ignoring case.
     */
    private fun isHls(url: String): Boolean {
        val path = url.substringBefore('?')
        return path.endsWith(".m3u8", true) || url.contains(".m3u8?", true) ||
            url.contains("extension=m3u8", true)
    }

    /**
     * A retry keeps the stall, retry and size state; a fresh load resets it. Both stop the current
     * stream first.
     */
    private fun load(t: Tile, item: PlayerService.Item, retrying: Boolean) {
        stopStream(t)
        t.item = item
        if (!retrying) {
            // A fresh load starts the channel's state over.
            t.stalls.newChannel()
            t.retries = 0
            t.played = false
            t.readyAt = 0
            t.error = null
            t.message = null
            t.width = 0
            t.height = 0
        }
        t.status = "loading"
        // The wait loop stops itself if the tile is stopped, given another item or the grid goes
        // inactive.
        val gen = t.generation
        // Wait until the connections of stopped streams have closed (for at most
        // CLOSE_WAIT_MS), then SETTLE_MS more, before opening a new one.
        val deadlineMs = SystemClock.elapsedRealtime() + CLOSE_WAIT_MS
        object : Runnable {
            /**
             * Set once the loop has polled for closing connections, so one settle pause follows.
             */
            var waited = false
            override fun run() {
                if (!active || t.generation != gen || t.item !== item) return
                // Counters that reached zero belong to connections that have closed.
                closing.removeAll { it.get() <= 0 }
                when {
                    // Polls every 15 ms while connections are open and the deadline hasn't passed.
                    closing.isNotEmpty() && SystemClock.elapsedRealtime() < deadlineMs -> {
                        waited = true
                        main.postDelayed(this, 15L)
                    }
                    // Example: if connections close 400 ms in, play starts about 250 ms later; if
                    // none were open it starts at once; past the deadline it settles and plays
                    // anyway.
                    waited -> {
                        waited = false
                        main.postDelayed(this, SETTLE_MS)
                    }
                    else -> play(t, item)
                }
            }
        }.run()
    }

    /**
     * HLS, paused and non-playing tiles only hold the stall state; other tiles pass position,
     * buffer, byte and frame counts to the stall check.
     */
    private fun watchForStall(t: Tile, now: Long) {
        val exo = t.exo
        val item = t.item
        val state = exo?.playbackState
        if (exo == null || item == null || isHls(item.url) ||
            !exo.playWhenReady || (state != Player.STATE_BUFFERING && state != Player.STATE_READY)
        ) {
            t.stalls.hold()
            return
        }
        val dry = t.stalls.isStuck(
            nowMs = now,
            ready = state == Player.STATE_READY,
            positionMs = exo.currentPosition,
            bufferedMs = exo.bufferedPosition,
            bytesIn = t.feed.bytes.get(),
            jumpFromMs = t.feed.clockJumpFromMs,
            pictureToMs = t.feed.pictureToMs,
            soundToMs = t.feed.soundToMs,
            framesOut = videoFramesOut(exo),
        )
        if (dry) {
            Log.w("CydaTro", "Multiview tile ${t.index} stalled (${t.stalls.reason}): reconnecting (${t.feed.summary(exo.currentPosition)})")
            // The socket is retired before onError so the retry's wait counts it in closing.
            stopStream(t) // retire the socket that went quiet before bringing a new one
            onError(t, null, stalled = true)
        }
    }

    /**
     * Reuses the tile's player if one exists, otherwise builds one; meters start over for the new
     * connection.
     */
    private fun play(t: Tile, item: PlayerService.Item) {
        ensureView(t)
        val exo = t.exo ?: newPlayer(t).also { t.exo = it }
        t.stalls.reset()
        t.feed.newConnection()
        // Captured now, so data sources made for this stream keep counting into this counter after
        // stopStream swaps in a new one.
        val counter = t.connections
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(item.ua)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000)
            .setTransferListener(t.feed) // the meter behind every stall decision
            .apply { setDefaultRequestProperties(streamHeaders(item.referrer, isHls(item.url))) }
        // Every data source the player opens is wrapped with the counter that load's wait loop
        // watches.
        val source = DataSource.Factory { CountedSource(http.createDataSource(), counter) }
        val mediaItem = MediaItem.Builder()
            .setUri(item.url)
            .also { if (isHls(item.url)) it.setMimeType(MimeTypes.APPLICATION_M3U8) }
            .build()
        // The policy that hands HTTP statuses to onError is used only when the link can be
        // renewed.
        val portalErrors = if (item.renew != null) MultiviewService.portalErrors else null

        val mediaSource = if (isHls(item.url)) {
            HlsMediaSource.Factory(source)
                .setAllowChunklessPreparation(true)
                .apply { portalErrors?.let { setLoadErrorHandlingPolicy(it) } }
                .createMediaSource(mediaItem)
        } else {
            ProgressiveMediaSource.Factory(source, t.extractors)
                .apply { portalErrors?.let { setLoadErrorHandlingPolicy(it) } }
                .createMediaSource(mediaItem)
        }

        // Cap decode resolution for grid tiles to keep the box smooth.
        val cap = if (count > 2) (1280 to 720) else (1920 to 1080)
        // The cap follows count when the stream starts: 1280×720 in a four-tile grid, 1920×1080
        // with two tiles.
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setMaxVideoSize(cap.first, cap.second)
            .build()
        exo.setMediaSource(mediaSource)
        exo.prepare()
        exo.playWhenReady = !paused
        routeAudio()
    }

    /**
     * Each player gets its own delayed, downmixing audio sink, so the tile's delayUs applies only
     * to it.
     */
    private fun newPlayer(t: Tile): ExoPlayer {
        // Extension decoders are used when present; decoder fallback lets a
        // failed init pick an alternate decoder.
        val renderers = object : DefaultRenderersFactory(ctx) {
            override fun buildAudioSink(
                ctx: Context, enableFloat: Boolean, playback: Boolean,
            ): AudioSink = DelayedSink(t, pcmSink())
        }
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)

        // Buffers at least 4 s and at most 12 s, starts after 1.5 s or 3 s after a rebuffer, with
        // a 24 MiB byte target not overridden by the time thresholds.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(4_000, 12_000, 1_500, 3_000)
            .setTargetBufferBytes(24 * 1024 * 1024)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()

        return ExoPlayer.Builder(ctx, renderers)
            .setLoadControl(loadControl)
            // Audio focus is not handled here; only the focused tile gets volume.
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
                false,
            )
            .build()
            .apply {
                // Foreground mode keeps the player's resources held while it idles between
                // streams.
                setForegroundMode(true)
                // Silent until routeAudio gives the focused tile the volume.
                volume = 0f
                addListener(TileListener(t))
                t.view?.let { setVideoSurfaceView(it) }
            }
    }

    // Shifts the reported audio position by the tile's delayUs.
    private inner class DelayedSink(private val t: Tile, delegate: AudioSink) : ForwardingAudioSink(delegate) {
        /**
         * Example: playout 1,000,000 µs with delayUs −250,000 reports 750,000; results below zero
         * clamp to 0, and an unset position passes through unchanged.
         */
        override fun getCurrentPositionUs(sourceEnded: Boolean): Long {
            val playout = super.getCurrentPositionUs(sourceEnded)
            if (playout == AudioSink.CURRENT_POSITION_NOT_SET) return playout
            return max(0L, playout + t.delayUs)
        }
    }

    // The default sink, with a constant-power downmix to stereo for 1–8 channel
    // audio (kept as is where no such matrix exists).
    private fun pcmSink(): AudioSink {
        // A matrix is registered for each input count 1 to 8; when createForConstantPower refuses
        // a stereo target it falls back to same-count in and out, leaving that count unmixed.
        val mixer = ChannelMixingAudioProcessor()
        for (channels in 1..8) {
            val matrix = runCatching { ChannelMixingMatrix.createForConstantPower(channels, 2) }
                .getOrElse { ChannelMixingMatrix.createForConstantPower(channels, channels) }
            mixer.putChannelMixingMatrix(matrix)
        }
        return DefaultAudioSink.Builder()
            .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
            .setAudioProcessors(arrayOf<AudioProcessor>(mixer))
            .build()
    }

    private fun routeAudio() {
        // The 0–100 setting becomes 0–1, so 80 gives 0.8; out-of-range values clamp.
        val v = (settings.current.volume / 100.0).toFloat().coerceIn(0f, 1f)
        for (t in tiles) t.exo?.let { it.volume = if (t.index == focus) v else 0f }
    }

    /**
     * Each callback first checks the tile still has a player, so events from a released player are
     * ignored.
     */
    private inner class TileListener(private val t: Tile) : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            val exo = t.exo ?: return
            when (state) {
                Player.STATE_READY -> {
                    // READY clears any error and stamps readyAt, which onError uses to restore the
                    // retry budget.
                    t.status = if (exo.playWhenReady) "playing" else "paused"
                    t.played = true
                    t.readyAt = SystemClock.elapsedRealtime()
                    t.error = null
                    t.message = null
                }
                // Buffering never overwrites an error; before the first READY it still shows
                // loading.
                Player.STATE_BUFFERING -> if (t.status != "error") t.status = if (t.played) "buffering" else "loading"
                Player.STATE_ENDED -> {
                    Log.w("CydaTro", "Multiview tile ${t.index}: the provider ended the stream (${t.feed.summary(exo.currentPosition)})")
                    // Returns without publishing, since onError publishes whichever outcome it
                    // picks.
                    onError(t, null) // a live stream ending is a drop, not a finish
                    return
                }
                else -> return
            }
            publish()
        }
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            val exo = t.exo ?: return
            // Only a ready stream reflects play or pause; other states keep their status.
            if (exo.playbackState == Player.STATE_READY) {
                t.status = if (playWhenReady) "playing" else "paused"
                publish()
            }
        }
        override fun onPlayerError(error: PlaybackException) {
            if (t.exo == null) return
            onError(t, error)
        }
        override fun onVideoSizeChanged(size: VideoSize) {
            t.width = size.width
            t.height = size.height
            // A ratio of zero or below is stored as 1, so layout never divides by a bad aspect.
            t.pixelRatio = if (size.pixelWidthHeightRatio > 0f) size.pixelWidthHeightRatio else 1f
            layout(t)
            publish()
        }
    }

    /**
     * Picks a user message from the HTTP status or error code, then either retries or fails the
     * tile. A null error means a stall or a stream that ended.
     */
    private fun onError(t: Tile, e: PlaybackException?, stalled: Boolean = false) {
        val item = t.item ?: return
        val http = (e?.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        // Statuses 458 and 509 are both reported as a connection limit.
        val rateLimited = http == 458 || http == 509
        val decoder = e?.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
        val format = e?.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
        val user = when {
            http == 403 -> "The provider refused this channel (HTTP 403). The account may be using all of its connections."
            http == 401 -> "The provider rejected the login for this channel (HTTP 401)."
            http == 404 -> "The provider says this channel does not exist (HTTP 404)."
            rateLimited -> "The provider's connection limit was reached."
            decoder -> "This device has no video decoder free for another channel. Try fewer channels."
            format -> "This device cannot decode this channel's format."
            e?.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "The channel timed out."
            else -> "The channel could not be played."
        }
        e?.let { Log.w("CydaTro", "Multiview tile ${t.index} error ${it.errorCodeName} http=$http") }
        // Decoder and format errors are final; a 401 or 404 is retried only when
        // the link can be renewed.
        val retryable = !decoder && !format && (item.renew != null || (http != 401 && http != 404))
        // A failure more than 20 s after the tile last became ready gets the
        // full retry budget back.
        val now = SystemClock.elapsedRealtime()
        // Example: ready at 10 s and failing at 35 s is over the 20 s mark, so retries drops to 0;
        // failing at 25 s keeps the count.
        if (t.readyAt > 0 && now - t.readyAt > FRESH_READY_MS) {
            t.retries = 0
        }
        // Cleared so the next failure earns the budget back only after a fresh READY.
        t.readyAt = 0
        if (retryable && t.retries < MAX_RETRIES) {
            t.retries++
            t.status = "buffering"
            t.message = "Reconnecting… (${t.retries}/$MAX_RETRIES)"
            publish()
            val gen = t.generation
            // A stall, or a first retry without an HTTP status, comes back quickly;
            // otherwise the wait grows with each retry, up to 8 s.
            val delay = if (stalled || (http == null && t.retries == 1)) QUICK_RETRY_MS
            else minOf(t.retries * 1_500L + 1_000L, 8_000L)
            // Example: with an HTTP status the waits are 2.5, 4, 5.5 and 7 s, then 8.5 capped to 8
            // s; a stall, or a first retry without a status, waits 300 ms.
            main.postDelayed({
                // Dropped if the grid stopped, the tile was stopped or given another item while
                // waiting.
                if (!active || t.generation != gen || t.item !== item) return@postDelayed
                val renew = item.renew
                if (renew == null) {
                    load(t, item, true)
                } else {
                    io.execute {
                        // A SourceException from the renewer fails the tile with its message; any
                        // other exception logs and reuses the old link.
                        val fresh = try { item.withUrl(renew()) } catch (e: SourceException) {
                            main.post { if (active && t.generation == gen && t.item === item) fail(t, e.message ?: user) }
                            return@execute
                        } catch (e: Exception) {
                            Log.w("CydaTro", "Could not renew a multiview link: ${e.message}"); item
                        }
                        main.post { if (active && t.generation == gen && t.item === item) load(t, fresh, true) }
                    }
                }
            }, delay)
            return
        }
        fail(t, user)
    }

    private fun fail(t: Tile, message: String) {
        // Releases the player but keeps item and channelId, so retry and the network callback can
        // load it again.
        release(t)
        t.status = "error"; t.message = null; t.error = message
        publish()
    }

    // ── State snapshot ────────────────────────────────────────────────────

    /** @anythread build the JSON snapshot of current state. */
    private fun buildJson(): String {
        // Built from tile fields, so callers run it on main; inactive gives the fixed empty
        // snapshot.
        if (!active) return inactiveJson()
        val arr = JSONArray()
        // Only the shown tiles are listed; putOpt leaves out null fields, and zero sizes are
        // turned into null so they drop out.
        for (i in 0 until count) {
            val t = tiles[i]
            arr.put(
                JSONObject()
                    .putOpt("id", t.channelId)
                    .putOpt("item", t.item?.json)
                    .put("status", t.status)
                    .putOpt("error", t.error)
                    .putOpt("message", t.message)
                    .putOpt("width", if (t.width > 0) t.width else null)
                    .putOpt("height", if (t.height > 0) t.height else null)
            )
        }
        return JSONObject().put("active", true).put("focus", focus).put("paused", paused).put("tiles", arr).toString()
    }

    /**
     * Matches what buildJson returns while inactive, and seeds lastJson before any publish.
     */
    private fun inactiveJson(): String = """{"active":false,"focus":0,"paused":false,"tiles":[]}"""

    /**
     * Stores under lock before sending, so snapshotJson on another thread reads the same string
     * the hub got.
     */
    private fun publish(): String {
        val json = buildJson()
        synchronized(lock) { lastJson = json }
        hub.publish("multiview", json)
        return json
    }

    companion object {
        /**
         * Pause after the last closing connection ends, before a new stream starts.
         */
        private const val SETTLE_MS = 250L
        /**
         * Upper bound on waiting for closing connections before starting anyway.
         */
        private const val CLOSE_WAIT_MS = 1_500L // give up waiting; connecting beats a stuck tile
        /**
         * Reconnect attempts allowed before a tile stays in error, unless a long READY spell
         * restores them.
         */
        private const val MAX_RETRIES = 5
        /**
         * Wait before retrying after a stall or a first failure without an HTTP status.
         */
        private const val QUICK_RETRY_MS = 300L
        /**
         * Interval of the stall-check chain.
         */
        private const val STALL_CHECK_MS = 500L
        /**
         * READY time after which a failure restores the full retry budget.
         */
        private const val FRESH_READY_MS = 20_000L

        // HTTP error statuses are not retried by the loader; they surface as a
        // player error and go through onError, which can renew the link.
        private val portalErrors = object : DefaultLoadErrorHandlingPolicy() {
            // TIME_UNSET tells the loader not to retry, so an HTTP status becomes a player error
            // right away; other load errors keep the default delays.
            override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
                if (info.exception is HttpDataSource.InvalidResponseCodeException) return C.TIME_UNSET
                return super.getRetryDelayMsFor(info)
            }
        }
    }
}
