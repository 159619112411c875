package app.cydatro

import fi.iki.elonen.NanoHTTPD
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.floor

/**
 * A local HTTP server that relays provider streams to cast devices. Each
 * stream is reached under its own random key.
 */
class CastRelay(val bindAddress: String, private val log: (String) -> Unit = {}) : NanoHTTPD(bindAddress, 0) {
    /**
     * Where the bytes come from. [reopen] gives a fresh URL that starts at a
     * position in seconds; such a URL starts at a multiple of [reopenStep]
     * when that is above zero.
     */
    class Source(
        val url: String,
        val userAgent: String,
        val referrer: String? = null,
        val reopen: ((position: Double) -> String)? = null,
        val reopenStep: Double = 0.0
    )

    /** An answer from the provider outside 2xx. */
    class HttpFailure(val code: Int) : IOException("HTTP $code")

    private val streams = ConcurrentHashMap<String, Stream>()

    /** How long a new stream may switch connections over mislabelled sound. */
    internal var otherConnectionWindowMs: Long = OTHER_CONNECTION_WINDOW_MS

    /** How long switching stays allowed after a connection made segments. */
    internal var playingSearchMs: Long = PLAYING_SEARCH_MS

    fun live(
        source: Source,
        finite: Boolean,
        audioOnly: Boolean = false,
        plainAudio: Boolean = audioOnly,
        skip: Double = 0.0,
    ): LiveStream {
        val stream = LiveStream(source, finite, audioOnly, plainAudio, skip)
        // Registered before start so its key answers at once.
        streams[stream.key] = stream
        stream.start()
        return stream
    }

    fun file(source: Source, mime: String): FileStream {
        val stream = FileStream(source, mime)
        streams[stream.key] = stream
        return stream
    }

    fun drop(stream: Stream?) {
        if (stream == null) return
        // Removed first so no new request reaches a closing stream.
        streams.remove(stream.key)
        stream.close()
    }

    /** Closes every stream and stops the server. */
    fun shutDown() {
        streams.values.forEach { it.close() }
        streams.clear()
        runCatching { stop() }
    }

    abstract inner class Stream {
        val key = newKey()

        /** Why this stream can't be served, in a sentence for the phone. */
        @Volatile
        var failure: String? = null

        /**
         * The port is known only after start, since 0 asks for any free port.
         */
        fun url(path: String) = "http://$bindAddress:$listeningPort/$key/$path"

        internal abstract fun serve(path: String, session: IHTTPSession): Response

        internal open fun close() {}
    }

    /** A finite file passed through from the provider, forwarding the player's Range requests. */
    inner class FileStream(private val source: Source, private val mime: String) : Stream() {
        @Volatile
        private var url = source.url

        override fun serve(path: String, session: IHTTPSession): Response {
            if (!path.startsWith("media")) return notFound()
            val head = session.method === Method.HEAD
            val range = session.headers["range"]

            var conn = try {
                open(source, url, range, head)
            } catch (_: IOException) {
                failure = "The provider didn't answer."
                return text(Response.Status.SERVICE_UNAVAILABLE, "The provider didn't answer")
            }
            var status = conn.responseCode
            val reopen = source.reopen
            // One retry with a fresh URL, which is kept for later requests.
            if ((status == 401 || status == 403 || status == 404) && reopen != null) {
                conn.disconnect()
                url = try {
                    reopen(0.0)
                } catch (e: Exception) {
                    failure = e.message ?: providerMessage(status)
                    return text(statusOf(status), "Refused")
                }
                conn = open(source, url, range, head)
                status = conn.responseCode
            }
            if (status == 416) {
                val response = text(Response.Status.RANGE_NOT_SATISFIABLE, "Range not satisfiable")
                // The provider's Content-Range tells the player the real length.
                conn.getHeaderField("Content-Range")?.let { response.addHeader("Content-Range", it) }
                conn.disconnect()
                return response
            }
            if (status !in 200..299) {
                failure = providerMessage(status)
                conn.disconnect()
                return text(statusOf(status), "The provider answered $status")
            }
            // A working answer clears an earlier failure.
            failure = null
            return passThrough(conn, status, mime, head)
        }
    }

    /**
     * A provider stream re-muxed into MPEG-TS segments by [TsSegmenter] and
     * served as an HLS playlist. A provider that already sends HLS is passed
     * through instead.
     */
    inner class LiveStream(
        private val source: Source,
        private val finite: Boolean,
        private val audioOnly: Boolean,
        private val plainAudio: Boolean,
        skip: Double,
    ) : Stream() {
        @Volatile
        private var hls: HlsPass? = null

        /** Passes a provider's own HLS through, with every address in its playlists pointing back here. */
        private inner class HlsPass(private val source: Source, private val root: String, private val prefix: String) {
            private var next = 0L
            private val urls = LinkedHashMap<String, String>()
            private val ids = HashMap<String, String>()

            fun serve(path: String, session: IHTTPSession): Response {
                val url = when {
                    path == "live.m3u8" -> root
                    // "h/1f.ts" looks up id "1f"; an unknown or dropped id is answered 404.
                    path.startsWith("h/") -> synchronized(this) { urls[path.substring(2).substringBefore('.')] }
                        ?: return notFound()
                    else -> return notFound()
                }
                val head = session.method === Method.HEAD
                val upstream = open(source, url, session.headers["range"], head)
                val status = upstream.responseCode
                if (status !in 200..299) {
                    upstream.disconnect()
                    return text(statusOf(status), "The provider answered $status")
                }
                val type = upstream.contentType.orEmpty()
                return if (path == "live.m3u8" ||
                    type.contains("mpegurl", true) ||
                    url.substringBefore('?').endsWith(".m3u8", true)
                ) {
                    // A playlist is read whole and rewritten, because every
                    // address in it must point back through this relay.
                    val body = try {
                        // A playlist is capped at 4 MiB; anything longer is cut off.
                        if (head) ByteArray(0) else upstream.inputStream.readLimited(4 * 1024 * 1024)
                    } finally {
                        upstream.disconnect()
                    }
                    // upstream.url is the address after redirects, so relative entries resolve
                    // against where the playlist really came from.
                    playlistResponse(rewrite(String(body, Charsets.UTF_8), upstream.url).toByteArray())
                } else {
                    // A segment flows through as it arrives, with the provider's type.
                    passThrough(upstream, status, type.ifEmpty { "video/mp2t" }, head)
                }
            }

            /**
             * Blank lines and tags are kept; a URI attribute inside a tag and every other line are
             * treated as addresses.
             */
            private fun rewrite(text: String, base: URL): String = text.lineSequence().joinToString("\n") { line ->
                val trimmed = line.trim()
                if (trimmed.isEmpty()) {
                    line
                } else if (trimmed.startsWith("#")) {
                    if (trimmed.contains("URI=\"")) {
                        URI_ATTR.replace(line) { "URI=\"${local(it.groupValues[1], base)}\"" }
                    } else {
                        line
                    }
                } else {
                    local(trimmed, base)
                }
            }

            private fun local(ref: String, base: URL): String {
                val absolute = try {
                    URL(base, ref).toString()
                } catch (_: Throwable) {
                    return ref
                }
                val id = synchronized(this) {
                    ids[absolute] ?: run {
                        // Ids are base 36: 35 becomes "z", 36 becomes "10".
                        val id = (next++).toString(36)
                        urls[id] = absolute
                        ids[absolute] = id
                        // The oldest half is dropped so a long stream doesn't
                        // grow the maps without end.
                        if (urls.size > 6_000) {
                            val oldest = urls.entries.iterator()
                            repeat(3_000) { _ ->
                                ids.remove(oldest.next().value)
                                oldest.remove()
                            }
                        }
                        id
                    }
                }
                val name = absolute.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
                val ext = name.takeIf { it.length in 1..5 && it.all { c -> c.isLetterOrDigit() } }
                // With prefix "/key/" and id "1f" this gives "/key/h/1f.ts".
                return "$prefix" + "h/$id" + (ext?.let { ".$it" } ?: "")
            }
        }

        private inner class Segment(val seq: Long, val data: ByteArray, val seconds: Double, val discontinuity: Boolean, val at: Double)

        /** Program position, in seconds, where the current view starts. */
        @Volatile
        var startAt = skip
            private set

        /** Program seconds fetched so far. */
        @Volatile
        private var made = 0.0

        /**
         * Monotonic nanos at which program second zero plays; a finite stream
         * is fetched no further than [AHEAD_SEC] past this clock.
         */
        @Volatile
        private var wallBase = System.nanoTime() - (skip * 1e9).toLong()
        private val lock = Object()
        private val segments = ArrayDeque<Segment>()
        private var nextSeq = 0L

        /** First segment of the current view; a seek starts a new view. */
        private var viewSeq = 0L
        private var viewNumber = 0
        private var viewPlaced = false
        private var ended = false

        @Volatile
        private var closed = false

        /** Discontinuities dropped off the front of [segments]. */
        private var discontinuitiesGone = 0L

        /**
         * Segments ending at or before [skipUntil] are thrown away after a
         * reopen, until the real time [skipGivesUpAt].
         */
        private var skipUntil = skip
        private var skipGivesUpAt = 0L
        private var skippedBreak = false

        @Volatile
        private var known = false
        private var searchedMs = 0L
        /**
         * A daemon thread doesn't keep the process alive.
         */
        private val worker = Thread({ work() }, "cydatro-cast-live").also { it.isDaemon = true }

        /** Audio codec reported by the segmenter once the layout is known. */
        @Volatile
        var audioCodec: String? = null
            private set

        /** While set, a finite stream stops fetching and its clock holds. */
        @Volatile
        var paused = false

        /** Whether the provider's own HLS is being passed through. */
        val isHls get() = hls != null

        /**
         * Each seek gets a new playlist name, so the player loads it fresh.
         */
        private fun viewName() = if (viewNumber == 0) "live.m3u8" else "v$viewNumber.m3u8"
        val playlistName: String get() = synchronized(lock) { viewName() }

        internal fun start() = worker.start()

        /** Waits until the stream's layout is known or it was closed; false on timeout. */
        fun awaitKnown(ms: Long): Boolean {
            val deadline = System.currentTimeMillis() + ms
            synchronized(lock) {
                while (!known && !closed) {
                    // Time spent trying other connections is added to the deadline, so a slow
                    // search doesn't count against the caller's wait.
                    val left = searchedMs + deadline - System.currentTimeMillis()
                    if (left <= 0) return false
                    lock.wait(left)
                }
            }
            return known
        }

        /**
         * The flag is set first, the disconnect ends a blocked read, the interrupt cuts a pause
         * short, and notifyAll wakes every waiter.
         */
        override fun close() {
            closed = true
            runCatching { connection?.disconnect() }
            worker.interrupt()
            synchronized(lock) { lock.notifyAll() }
        }

        /** Waits for the first segments the player can start from; false on timeout. */
        fun awaitStart(ms: Long): Boolean {
            val deadline = System.currentTimeMillis() + ms
            synchronized(lock) {
                // Seconds held for the current view, against START_SEC.
                while (segments.filter { it.seq >= viewSeq }.sumOf { it.seconds } < START_SEC
                    && !ended && failure == null && hls == null && !closed
                ) {
                    val left = deadline - System.currentTimeMillis()
                    if (left <= 0) return false
                    lock.wait(left)
                }
            }
            return true
        }

        /**
         * Moves a finite stream's view to [seconds]. Returns where the new
         * view starts, or null when the position can't be reached.
         */
        fun moveTo(seconds: Double): Double? {
            synchronized(lock) {
                // Only a finite, unfailed, local stream with segments can move.
                if (!finite || closed || hls != null || failure != null || segments.isEmpty()) return null
                // Earlier than the oldest held segment can't be served.
                if (seconds < segments.first().at) return null
                paused = false
                if (seconds >= made) {
                    // Not fetched yet: refused when it can't come from this
                    // connection, otherwise waited for briefly.
                    val reopenStep = source.reopenStep
                    // A target is refused when its reopen step starts past what was fetched: with
                    // a step of 60 and 100 seconds fetched, 130 is refused because its step starts
                    // at 120, while 110 (step 60) is waited for.
                    val unreachable = ended || (reopenStep > 0 && floor(seconds / reopenStep) * reopenStep > made)
                    if (unreachable) return null
                    // Moving the clock lets keepGoing fetch up to the target.
                    wallBase = System.nanoTime() - (seconds * 1e9).toLong()
                    val deadline = System.currentTimeMillis() + SKIP_WAIT_MS
                    // Waits up to SKIP_WAIT_MS for the target to be fetched.
                    while (made <= seconds && !ended && !closed && failure == null) {
                        val left = deadline - System.currentTimeMillis()
                        if (left <= 0) break
                        lock.wait(left)
                    }
                    if (closed || failure != null) return null
                }
                // The segment holding the target, or else the newest one.
                val start = segments.firstOrNull { seconds < it.at + it.seconds } ?: segments.last()
                viewSeq = start.seq
                viewPlaced = true
                viewNumber++
                startAt = start.at
                // The next request for the new view restarts its clock.
                anchored = false
                wallBase = System.nanoTime() - (start.at * 1e9).toLong()
                lock.notifyAll()
                return start.at
            }
        }

        private var anchored = false

        override fun serve(path: String, session: IHTTPSession): Response {
            hls?.let { return it.serve(path, session) }
            if (path == "live.m3u8" || VIEW_PLAYLIST.matches(path)) {
                // Wait for enough segments rather than hand the player an
                // empty playlist.
                awaitStart(PLAYING_SEARCH_MS)
                hls?.let { return it.serve(path, session) }
                failure?.let { return text(Response.Status.SERVICE_UNAVAILABLE, it) }
                val body = synchronized(lock) {
                    if (segments.isEmpty()) return@synchronized null
                    // The first request for the current view starts its clock.
                    if (finite && !anchored && path == viewName()) {
                        anchored = true
                        // Time between moveTo and the player's first request doesn't count as
                        // played.
                        wallBase = System.nanoTime() - (startAt * 1e9).toLong()
                    }
                    playlist()
                } ?: return text(Response.Status.SERVICE_UNAVAILABLE, "Not ready")
                return playlistResponse(body.toByteArray())
            }
            if (path.length > 4 && path[0] == 's' && path.endsWith(".ts")) {
                // "s12.ts" is segment 12; a dropped one is 404.
                val seq = path.substring(1, path.length - 3).toLongOrNull() ?: return notFound()
                val segment = synchronized(lock) { segments.firstOrNull { it.seq == seq } }
                    ?: return notFound()
                return NanoHTTPD.newFixedLengthResponse(
                    Response.Status.OK, "video/mp2t", ByteArrayInputStream(segment.data), segment.data.size.toLong(),
                )
            }
            return notFound()
        }

        private fun playlist(): String {
            val all = segments.toList()
            // A finite stream lists only the current view's segments that its
            // clock has reached, plus a little buffer.
            val visible = if (!finite) {
                all
            } else {
                val elapsed = (System.nanoTime() - wallBase) / 1e9
                // The listed end runs ahead of the clock by targetDuration plus the seconds
                // played, capped at START_SEC. With startAt 0 and targetDuration 8: at 2 seconds
                // the end is 2 + min(12, 10) = 12; at 10 seconds it is 10 + 12 = 22.
                val end = elapsed + minOf(START_SEC, targetDuration + maxOf(0.0, elapsed - startAt))
                val current = all.filter { it.seq >= viewSeq }
                val ready = current.filter { it.at + it.seconds <= end }
                // Never empty while segments exist: first current one, else the newest.
                ready.ifEmpty { current.take(1) }.ifEmpty { all.takeLast(1) }
            }
            // Only about the last LIST_SEC seconds are listed.
            var window = 0.0
            // The window is counted before each segment is added, so the segment that crosses
            // LIST_SEC is still listed. With 8-second segments, seven are listed (56 seconds),
            // since 48 < 50 but 56 is not.
            val live = visible.takeLastWhile { window += it.seconds; window - it.seconds < LIST_SEC }
            val first = live.firstOrNull()?.seq ?: nextSeq
            // Discontinuities before the first listed segment still count.
            val gone = discontinuitiesGone + segments.count { it.seq < first && it.discontinuity }
            return buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(targetDuration).append('\n')
                append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n')
                if (gone > 0) append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(gone).append('\n')
                live.forEach {
                    if (it.discontinuity) append("#EXT-X-DISCONTINUITY\n")
                    append("#EXTINF:").append(String.format(Locale.US, "%.3f", it.seconds))
                        .append(",\ns").append(it.seq).append(".ts\n")
                }
                // The end is listed only once the last segment is listed.
                if (ended && live.lastOrNull() == all.lastOrNull()) append("#EXT-X-ENDLIST\n")
            }
        }

        private var targetDuration = TARGET_DURATION

        private fun add(data: ByteArray, seconds: Double, discontinuity: Boolean) {
            synchronized(lock) {
                // Program position where this segment starts.
                val at = made
                made += seconds
                // A segment of 8.2 seconds raises it to 9.
                targetDuration = maxOf(targetDuration, ceil(seconds).toInt())
                if (made <= skipUntil) {
                    // Before the position asked for: thrown away, but for no
                    // longer than SKIP_WAIT_MS of real time.
                    val now = System.nanoTime()
                    // The first discarded segment starts a SKIP_WAIT_MS limit.
                    if (skipGivesUpAt == 0L) skipGivesUpAt = now + SKIP_WAIT_MS * 1_000_000
                    // Compared by subtraction so a nanoTime wraparound can't flip the result.
                    if (now - skipGivesUpAt < 0) {
                        // A discontinuity in a discarded segment carries over to the next kept
                        // one.
                        skippedBreak = skippedBreak || discontinuity
                        return@synchronized
                    }
                }
                // The first segment of the first view is never marked as a cut.
                val cut = viewPlaced && (discontinuity || skippedBreak)
                skippedBreak = false
                // Once one segment is kept, skipping ends for good until the next reopen.
                skipUntil = 0.0
                skipGivesUpAt = 0L
                // The first kept segment starts the first view.
                if (!viewPlaced) {
                    viewPlaced = true
                    viewSeq = nextSeq
                    startAt = at
                }
                segments.addLast(Segment(nextSeq++, data, seconds, cut, at))
                // Old segments are dropped beyond KEEP_SEC seconds or
                // MAX_BYTES bytes, keeping at least three.
                var held = 0.0
                segments.forEach { held += it.seconds }
                var bytes = 0L
                segments.forEach { bytes += it.data.size }
                // At least three segments always stay. With 8-second segments, an eleventh makes
                // 88 seconds; 88 - 8 >= 75, so one is dropped and 80 seconds remain.
                while (segments.size > 3 && (held - segments.first().seconds >= KEEP_SEC || bytes > MAX_BYTES)) {
                    val dropped = segments.removeFirst()
                    held -= dropped.seconds
                    bytes -= dropped.data.size
                    // Counted so the discontinuity sequence still matches.
                    if (dropped.discontinuity) discontinuitiesGone++
                }
                lock.notifyAll()
            }
        }

        private fun markKnown() {
            synchronized(lock) {
                known = true
                lock.notifyAll()
            }
        }

        private fun fail(message: String) {
            if (closed) return
            failure = message
            log("Cast relay: $message")
            markKnown()
        }

        private fun work() {
            val segmenter = TsSegmenter(audioOnly, plainAudio, ::add)
            // Frames the segmenter drops still advance the program position.
            segmenter.onSkipped = { seconds -> synchronized(lock) { made += seconds } }
            segmenter.onLayout = { audioCodec = it; markKnown() }
            val started = System.nanoTime()
            var attempt = 0
            var tryOther = 0
            var searchUntil = started + otherConnectionWindowMs * 1_000_000
            var switching = false
            // Sound labelled as something else turned out to be AAC: a live
            // stream tries another connection while the search window lasts.
            segmenter.onMislabelled = { label ->
                log("Cast relay: the sound labelled $label is AAC on this connection")
                when {
                    // A finite stream never switches connection.
                    finite -> false
                    // True while the search window is still open.
                    tryOther < OTHER_CONNECTIONS && System.nanoTime() - searchUntil < 0 -> {
                        switching = true
                        true
                    }
                    // A stream that is only sound keeps going on this connection when it runs out
                    // of tries.
                    audioOnly -> false
                    else -> {
                        switching = true
                        // Reading stops once the failure is set, and the worker returns.
                        fail(NO_PLAYABLE_SOUND)
                        true
                    }
                }
            }
            var url = source.url
            while (!closed) {
                // A connection that made more than two segments counts as healed.
                val segmentsBefore = segmenter.segmentsMade
                var conn: HttpURLConnection? = null
                try {
                    conn = open(source, url, readTimeoutMs = 15000)
                    // Kept so close() can disconnect it and end a blocked read.
                    connection = conn
                    val status = conn.responseCode
                    if (status !in 200..299) throw HttpFailure(status)

                    val input = BufferedInputStream(conn.inputStream, 64 * 1024)
                    if (isPlaylist(conn.contentType, input)) {
                        // The provider sends HLS itself, so this worker hands the stream to
                        // HlsPass and ends.
                        hls = HlsPass(source, conn.url.toString(), "/$key/")
                        markKnown()
                        return
                    }

                    segmenter.read(input) { keepGoing() && !switching }
                    if (closed || failure != null) return
                    if (finite) {
                        segmenter.finish()
                        synchronized(lock) {
                            ended = true
                            lock.notifyAll()
                        }
                        markKnown()
                        return
                    }
                    // A connection told to switch ended on purpose.
                    if (!switching) throw IOException("The stream ended")
                } catch (e: TsSegmenter.Unsupported) {
                    fail(e.message ?: "Cast devices can't play this stream.")
                    return
                } catch (e: HttpFailure) {
                    if (closed) return
                    if (segmenter.segmentsMade > segmentsBefore + 2) attempt = 0
                    // These codes end the stream at once; 403 and others are retried.
                    if (e.code == 401 || e.code == 404 || e.code == 400) {
                        fail(providerMessage(e.code))
                        return
                    } else if (++attempt > MAX_RECONNECTS) {
                        fail(providerMessage(e.code))
                        return
                    }
                } catch (e: IOException) {
                    if (closed) return
                    if (segmenter.segmentsMade > segmentsBefore + 2) attempt = 0
                    if (++attempt > MAX_RECONNECTS) {
                        fail("The stream stopped and couldn't be reconnected.")
                        return
                    }
                } finally {
                    connection = null
                    runCatching { conn?.disconnect() }
                }

                val wasSwitching = switching
                switching = false
                if (wasSwitching) {
                    tryOther++
                    log("Cast relay: trying another connection ($tryOther/$OTHER_CONNECTIONS)")
                    // Time spent searching extends what awaitKnown waits.
                    synchronized(lock) { searchedMs = (System.nanoTime() - started) / 1_000_000 }
                } else {
                    log("Cast relay: reconnecting ($attempt/$MAX_RECONNECTS)")
                }
                // The first segment after a new connection is marked as a break.
                segmenter.discontinuity()
                if (segmenter.segmentsMade > segmentsBefore) {
                    // Switching stays allowed for playingSearchMs after a connection that made
                    // segments.
                    searchUntil = System.nanoTime() + playingSearchMs * 1_000_000
                    if (segmenter.segmentsMade > segmentsBefore + 2) tryOther = 0
                }
                // A switch waits only briefly; a fault backs off.
                pause(if (wasSwitching) OTHER_CONNECTION_PAUSE_MS else minOf(attempt * 800L, 5000L))
                // A provider that can reopen is asked for a URL starting where
                // the stream stands.
                source.reopen?.let {
                    val position = made
                    try {
                        url = it(position)
                    } catch (e: Exception) {
                        // A failed reopen during a switch keeps the previous URL.
                        if (!wasSwitching) {
                            fail(e.message ?: "The provider refused a new link for this stream.")
                            return
                        }
                        return@let
                    }
                    // The new URL starts at the step below the position; what
                    // comes before the position is thrown away again.
                    if (source.reopenStep > 0) synchronized(lock) {
                        // The new URL starts at the step below the position, so the count is
                        // rewound to it. With a step of 60 and position 130, made becomes 120 and
                        // segments ending at or before 130 are thrown away.
                        made = Math.floor(position / source.reopenStep) * source.reopenStep
                        skipUntil = position
                        skipGivesUpAt = 0L
                    }
                }
            }
        }

        /**
         * A finite stream is fetched at most [AHEAD_SEC] ahead of its clock;
         * while paused it waits with its clock held.
         */
        private fun keepGoing(): Boolean {
            if (closed) return false
            if (!finite) return true
            while (!closed) {
                val now = System.nanoTime()
                if (paused) {
                    pause(200)
                    // The paused time is added to wallBase so the clock doesn't move.
                    synchronized(lock) { wallBase += System.nanoTime() - now }
                    continue
                }
                // Fetches while no more than AHEAD_SEC seconds past the clock.
                if (made <= (now - wallBase) / 1e9 + AHEAD_SEC) return true
                pause(200)
            }
            return false
        }

        @Volatile
        private var connection: HttpURLConnection? = null
    }

    /** Opens [url] for [source], following up to [MAX_REDIRECTS] redirects by hand. */
    internal fun open(
        source: Source,
        url: String,
        range: String? = null,
        head: Boolean = false,
        readTimeoutMs: Int = 20000,
    ): HttpURLConnection {
        var target = URL(url)
        // At most six requests are made, so a sixth redirect in a row ends in "Too many
        // redirects".
        repeat(MAX_REDIRECTS) {
            val conn = target.openConnection() as HttpURLConnection
            // Redirects are followed here so every hop gets the same headers and Range, and so a
            // change between http and https is followed too.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 15000
            conn.readTimeout = readTimeoutMs
            conn.requestMethod = if (head) "HEAD" else "GET"
            conn.setRequestProperty("User-Agent", source.userAgent)
            source.referrer?.let { conn.setRequestProperty("Referer", it) }
            // Uncompressed bodies keep Content-Length and Content-Range matching the bytes passed
            // on.
            conn.setRequestProperty("Accept-Encoding", "identity")
            if (range != null) conn.setRequestProperty("Range", range)
            val status = conn.responseCode
            // 304 is returned as it is; the other codes from 301 to 308 are followed.
            if (status !in 301..308 || status == 304) return conn
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            if (location.isNullOrEmpty()) throw IOException("A redirect without an address")
            // A relative Location is resolved against the address that sent it.
            target = URL(target, location)
        }
        throw IOException("Too many redirects")
    }

    fun sniff(source: Source): Container {
        var conn = open(source, source.url, range = "bytes=0-4095")
        val first = conn.responseCode
        // Any 4xx is retried once with a fresh URL from the start.
        if (first in 400..499 && source.reopen != null) {
            conn.disconnect()
            conn = open(source, source.reopen(0.0), range = "bytes=0-4095")
        }
        return try {
            val status = conn.responseCode
            if (status !in 200..299) throw HttpFailure(status)
            val buffer = ByteArray(4096)
            // At most 4096 bytes are read, even if the Range is ignored.
            val length = conn.inputStream.readUpTo(buffer)
            Container.of(buffer, length, conn.contentType)
        } finally {
            conn.disconnect()
        }
    }

    // Every failure becomes a logged 500, and every answer gets the CORS headers.
    override fun serve(session: IHTTPSession): Response {
        val response = try {
            route(session)
        } catch (e: Exception) {
            log("Cast relay: ${session.uri} failed: $e")
            text(Response.Status.INTERNAL_ERROR, "Error")
        }
        // Lets browser-based players read the responses.
        return response.apply {
            addHeader("Access-Control-Allow-Origin", "*")
            addHeader("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS")
            addHeader("Access-Control-Allow-Headers", "Content-Type, Accept-Encoding, Range")
            addHeader("Access-Control-Expose-Headers", "Content-Length, Content-Range, Accept-Ranges")
        }
    }

    private fun route(session: IHTTPSession): Response {
        if (session.method === Method.OPTIONS) {
            // Answers a CORS preflight.
            return NanoHTTPD.newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", "")
        }
        if (session.method !== Method.GET && session.method !== Method.HEAD) {
            return text(Response.Status.METHOD_NOT_ALLOWED, "Not allowed")
        }
        // "/key/h/1f.ts" splits into "key" and "h/1f.ts"; the path keeps its slashes.
        val parts = (session.uri ?: "/").trimStart('/').split('/', limit = 2)
        if (parts.size < 2) return notFound()
        // Compared in time that doesn't depend on where the keys differ.
        val stream = streams.entries.firstOrNull { MessageDigest.isEqual(it.key.toByteArray(), parts[0].toByteArray()) }?.value
            ?: return notFound()
        return stream.serve(parts[1], session)
    }

    /** Copies bytes as they arrive, and disconnects with the consumer. */
    private fun passThrough(conn: HttpURLConnection, status: Int, mime: String, head: Boolean): Response {
        val length = conn.contentLengthLong
        val range = conn.getHeaderField("Content-Range")
        // A 206 answer implies byte ranges.
        val acceptRanges = status == 206 ||
            conn.getHeaderField("Accept-Ranges")?.contains("bytes", ignoreCase = true) == true
        val body = if (head) {
            // HEAD gets the provider's headers and length with no body.
            conn.disconnect()
            ByteArrayInputStream(ByteArray(0))
        } else {
            // Closing the body disconnects from the provider.
            object : FilterInputStream(conn.inputStream) {
                override fun close() {
                    try {
                        super.close()
                    } finally {
                        conn.disconnect()
                    }
                }
            }
        }
        // An unknown length (-1) is sent chunked.
        val response = if (length >= 0) {
            NanoHTTPD.newFixedLengthResponse(statusOf(status), mime, body, length)
        } else {
            NanoHTTPD.newChunkedResponse(statusOf(status), mime, body)
        }
        range?.let { response.addHeader("Content-Range", it) }
        if (acceptRanges) response.addHeader("Accept-Ranges", "bytes")
        return response
    }

    /** Checks the type, then peeks at the first bytes, where the tag may follow a BOM. */
    private fun isPlaylist(contentType: String?, input: BufferedInputStream): Boolean {
        if (contentType?.contains("mpegurl", ignoreCase = true) == true) return true
        // Ten bytes cover a three-byte BOM plus "#EXTM3U".
        input.mark(16)
        val head = ByteArray(10)
        val length = input.readUpTo(head)
        input.reset()
        return Container.of(head, length, null) == Container.HLS
    }

    // Bodies are sent as they are; gzip is never applied.
    override fun useGzipWhenAccepted(r: Response): Boolean = false

    private fun playlistResponse(bytes: ByteArray): Response =
        NanoHTTPD.newFixedLengthResponse(
            Response.Status.OK,
            "application/vnd.apple.mpegurl",
            ByteArrayInputStream(bytes),
            bytes.size.toLong(),
        ).apply { addHeader("Cache-Control", "no-cache") }

    private fun text(status: Response.IStatus, body: String): Response =
        NanoHTTPD.newFixedLengthResponse(status, "text/plain; charset=utf-8", body)

    private fun notFound(): Response = text(Response.Status.NOT_FOUND, "Not found")

    // Codes NanoHTTPD lacks, such as 458, keep their number.
    private fun statusOf(code: Int): Response.IStatus = Response.Status.lookup(code) ?: object : Response.IStatus {
        override fun getRequestStatus() = code
        override fun getDescription() = code.toString()
    }

    /** Container formats, recognised from a file's first bytes. */
    enum class Container(val mime: String?, val ext: String, val label: String) {
        MATROSKA("video/x-matroska", "mkv", "MKV"),
        WEBM("video/webm", "webm", "WebM"),
        MP4("video/mp4", "mp4", "MP4"),
        HLS("application/x-mpegurl", "m3u8", "HLS"),
        TS(null, "ts", "TS"),
        AVI(null, "avi", "AVI"),
        MPEG(null, "mpg", "MPEG"),
        WMV(null, "wmv", "WMV"),
        OTHER(null, "bin", "unknown");

        val castable get() = mime != null

        companion object {
            fun of(bytes: ByteArray, length: Int, contentType: String?): Container {
                fun at(offset: Int, magic: String): Boolean =
                    length >= offset + magic.length &&
                        String(bytes, offset, magic.length, Charsets.ISO_8859_1) == magic
                fun byte(index: Int) = if (index < length) bytes[index].toInt() and 0xff else -1
                when {
                    byte(0) == 0x1a && byte(1) == 0x45 && byte(2) == 0xdf && byte(3) == 0xa3 ->
                        return if (String(bytes, 0, minOf(length, 64), Charsets.ISO_8859_1).contains("webm")) {
                            WEBM
                        } else {
                            MATROSKA
                        }
                    at(4, "ftyp") || at(4, "moov") || at(4, "mdat") ||
                        at(4, "free") || at(4, "wide") || at(4, "skip") -> return MP4
                    // Offset 3 allows a UTF-8 BOM.
                    at(0, "#EXTM3U") || at(3, "#EXTM3U") ||
                        contentType?.contains("mpegurl", ignoreCase = true) == true -> return HLS
                    // TS packets are 188 bytes, so the next one starts at 188.
                    byte(0) == 0x47 && (length <= 188 || byte(188) == 0x47) -> return TS
                    // Packets of 192 bytes with a four-byte prefix: the second starts at 196.
                    byte(4) == 0x47 && byte(196) == 0x47 -> return TS
                    at(0, "RIFF") && at(8, "AVI ") -> return AVI
                    byte(0) == 0x00 && byte(1) == 0x00 && byte(2) == 0x01 && byte(3) == 0xba -> return MPEG
                    byte(0) == 0x30 && byte(1) == 0x26 && byte(2) == 0xb2 && byte(3) == 0x75 -> return WMV
                    else -> return OTHER
                }
            }
        }
    }

    companion object {
        private const val MAX_RECONNECTS = 5
        private const val MAX_REDIRECTS = 6
        private val random = SecureRandom()
        private val URI_ATTR = Regex("URI=\"([^\"]*)\"")

        /** Memory cap for the segments kept. */
        private const val MAX_BYTES = 96L * 1024 * 1024

        /** How far a finite stream is fetched ahead of its clock, in seconds. */
        private const val AHEAD_SEC = 20.0

        /** How many other connections a live stream may try over mislabelled sound. */
        private const val OTHER_CONNECTIONS = 7
        private const val NO_PLAYABLE_SOUND = "The provider is sending this channel with sound the TV can't play. Try again, or pick another version."
        private const val OTHER_CONNECTION_WINDOW_MS = 15_000L
        const val TARGET_DURATION = 8

        /** Seconds of segments kept. */
        private const val KEEP_SEC = 75.0

        /** Advertised window, in program seconds. */
        private const val LIST_SEC = 50.0

        /** Seconds a playlist must offer before the player is told to begin. */
        const val START_SEC = 12.0

        private val VIEW_PLAYLIST = Regex("v\\d+\\.m3u8")

        private const val PLAYING_SEARCH_MS = 20_000L

        /** How long frames before a sought position are thrown away, or waited for. */
        private const val SKIP_WAIT_MS = 4_000L

        private const val OTHER_CONNECTION_PAUSE_MS = 300L

        /**
         * Sixteen random bytes as 32 hex characters.
         */
        private fun newKey(): String = ByteArray(16).let {
            random.nextBytes(it)
            it.joinToString("") { b -> "%02x".format(b) }
        }

        /** A sentence for the phone about an HTTP code from the provider. */
        fun providerMessage(code: Int): String = when (code) {
            401 -> "The provider rejected the login for this stream (HTTP 401)."
            403 -> "The provider refused the stream (HTTP 403). The account may be using all of its connections."
            404 -> "The provider says this stream does not exist (HTTP 404)."
            509, 458 -> "The provider's connection limit was reached."
            else -> "The provider didn't send the stream (HTTP $code)."
        }

        /** Reads until [buffer] is full or the stream ends; returns the count read. */
        private fun InputStream.readUpTo(buffer: ByteArray): Int {
            var size = 0
            while (size < buffer.size) {
                val n = read(buffer, size, buffer.size - size)
                if (n < 0) break
                size += n
            }
            return size
        }

        /** Reads at most [limit] bytes. */
        private fun InputStream.readLimited(limit: Int): ByteArray {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            // Stops silently at the limit.
            while (out.size() < limit) {
                val n = read(buffer, 0, minOf(buffer.size, limit - out.size()))
                if (n < 0) break
                out.write(buffer, 0, n)
            }
            return out.toByteArray()
        }

        /** Sleeps, ignoring interruption. */
        private fun pause(ms: Long) {
            try {
                Thread.sleep(ms)
            } catch (_: InterruptedException) {
            }
        }
    }
}
