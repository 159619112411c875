/*
 * Serves a local HTTP API and the bundled web UI on the loopback address. serve checks the Host
 * header on every request, then sends /api/ paths through a token check into api, which dispatches
 * by method and path to the Core subsystems, and sends all other paths to asset, which reads files
 * under www in the app assets. A request body is parsed at most once and cached in a thread-local;
 * after each authorized request serve drains any unread body and then clears that cache. events
 * turns a hub subscription into a server-sent event stream. Handler exceptions become JSON errors:
 * SourceException gives 400, NoSuchElementException gives 404, and anything else gives 500.
 */
package app.cydatro

import android.content.Context
import android.util.Log

import fi.iki.elonen.NanoHTTPD

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

class ApiServer(private val ctx: Context, private val core: Core) : NanoHTTPD("127.0.0.1", 0) {
    /**
     * Builds {"error": message} with JSONObject so the text is escaped, and uses "Error" when the
     * exception carries no message.
     */
    private fun err(message: String?) =
        JSONObject().put("error", message ?: "Error").toString()
    private fun ok() = json("""{"ok":true}""")
    private fun json(body: String) = json(Response.Status.OK, body)
    private fun json(status: Response.IStatus, body: String) =
        newFixedLengthResponse(status, "application/json; charset=utf-8", body)
    /**
     * 24 random bytes printed as two lowercase hex digits each, giving a 48-character string;
     * negative bytes still format as two digits, for example -1 becomes "ff". Clients must send it
     * in the x-cydatro-token header or the token query parameter.
     */
    val token = ByteArray(24).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }
    /**
     * Kept as bytes for MessageDigest.isEqual, whose running time does not depend on where the two
     * arrays first differ.
     */
    private val tokenBytes = token.toByteArray()
    /**
     * NanoHTTPD accepts any IStatus, so this object supplies code 421 for requests that name a
     * host other than loopback.
     */
    private val misdirected = object : Response.IStatus {
        override fun getDescription() = "421 Misdirected Request"
        override fun getRequestStatus() = 421
    }
    /**
     * Holds the parsed body of the request being handled on this thread; null means it has not
     * been read yet. serve removes it after every response so the next request on a reused thread
     * starts empty.
     */
    private val requestBody = ThreadLocal<JSONObject>()

    override fun serve(session: IHTTPSession): Response {
        // Only requests addressed to localhost are served.
        val host = (session.headers["host"] ?: "").substringBefore(':')
        if (host != "127.0.0.1" && host != "localhost") return plain(misdirected, "Misdirected request")

        val uri = session.uri ?: "/"
        // Set only once the token matches, so draining the body and touching cloud sync below
        // never happen for unauthenticated requests.
        var authorized = false
        return try {
            when {
                uri.startsWith("/api/") -> {
                    // The header takes precedence, and the first token query value is used only
                    // when the header is absent.
                    val provided = session.headers["x-cydatro-token"]
                        ?: session.parameters["token"]?.firstOrNull()
                    if (provided == null || !MessageDigest.isEqual(provided.toByteArray(), tokenBytes)) {
                        val r = plain(Response.Status.UNAUTHORIZED, "Unauthorized")
                        r.addHeader("Connection", "close")   // never keep-alive an unauthenticated request
                        // This return leaves serve directly, so the also block below does not run;
                        // the unread body is discarded by closing the connection instead.
                        return r
                    }
                    authorized = true
                    // Strips the "/api" prefix, so "/api/state" reaches api as "/state". Only
                    // responses returned normally get no-store; the error responses built in the
                    // catch blocks do not.
                    api(session, uri.removePrefix("/api")).also { it.addHeader("Cache-Control", "no-store") }
                }
                else -> asset(uri)
            }
        } catch (e: SourceException) {
            // body throws this with "Request too large." when Content-Length exceeds MAX_BODY.
            json(Response.Status.BAD_REQUEST, err(e.message))
        } catch (e: NoSuchElementException) {
            // vodKind and the movie and series detail routes throw this for unknown libraries and
            // missing items.
            json(Response.Status.NOT_FOUND, err(e.message))
        } catch (e: Exception) {
            // A non-numeric id segment, for example /sources/abc, makes toLong throw
            // NumberFormatException, which ends up here as a 500.
            Log.e("CydaTro", "API $uri failed", e)
            json(Response.Status.INTERNAL_ERROR, err("Unexpected error: ${e.message}"))
        }.also { response ->
            // Read a body the handler left unread so it is not taken for the next request
            // on a keep-alive connection; close the connection if it cannot be read.
            if (authorized && requestBody.get() == null)
                // If the drain fails, for example on an oversized body, the connection is closed
                // so the leftover bytes are not read as a new request.
                runCatching { body(session) }
                    .onFailure { response.addHeader("Connection", "close") }
            // Successful writes mark cloud-synced data as changed.
            if (authorized && session.method != Method.GET && response.status.requestStatus < 400
                && CloudSync.affects(uri)) core.cloud.touch()
            // Must come after the drain above, because body stores what it reads in the
            // thread-local.
            requestBody.remove()
        }
    }

    // The body is bounded and parsed at most once per request, then cached.
    private fun body(session: IHTTPSession): JSONObject {
        // A handler that calls body several times, or the drain in serve, gets the cached object
        // without reading the stream again.
        requestBody.get()?.let { return it }
        // A missing or non-numeric Content-Length counts as 0, so nothing is read and the body is
        // an empty object.
        val length = (session.headers["content-length"]?.toIntOrNull() ?: 0)
        // MAX_BODY is 1 MiB; larger declared bodies are refused before any bytes are read.
        if (length > MAX_BODY) throw SourceException("Request too large.")
        // A negative length yields an empty array, and the loop below then never runs.
        val bytes = ByteArray(length.coerceAtLeast(0))
        var read = 0
        // A single read may return fewer bytes than asked, so the loop continues until length is
        // reached or the stream ends early.
        while (read < length) {
            val n = session.inputStream.read(bytes, read, length - read)
            if (n < 0) break
            read += n
        }
        // An empty body, invalid JSON or a top-level array such as "[1,2]" all give {}, so
        // handlers fall back to their opt* defaults instead of failing.
        val parsed = if (read == 0) JSONObject()
            else runCatching { JSONObject(String(bytes, 0, read)) }.getOrDefault(JSONObject())
        return parsed.also { requestBody.set(it) }
    }

    /**
     * Non-numbers and values of 0 or below are dropped, duplicates keep their first position, and
     * at most 500 ids pass; "3, x,3,-1,7" gives [3, 7].
     */
    private fun ids(csv: String?): List<Long> =
        (csv ?: "").split(',').mapNotNull { it.trim().toLongOrNull() }.filter { it > 0 }
            .distinct().take(500)

    /**
     * Accepts "movies" as an alias, so /vod/movies and /vod/movie both map to "movie"; anything
     * other than movie or series gives 404.
     */
    private fun vodKind(kind: String): String {
        val k = if (kind == "movies") "movie" else kind
        if (k != "movie" && k != "series") throw NoSuchElementException("Unknown library.")
        return k
    }

    /**
     * An absent key or JSON null gives null, and so does a value optDouble cannot read as a
     * number, since it returns NaN, which is filtered out.
     */
    private fun dblOrNull(o: JSONObject, key: String): Double? =
        if (!o.has(key) || o.isNull(key)) null else o.optDouble(key).takeIf { !it.isNaN() }

    /**
     * An absent key or JSON null gives null; any other value goes through optBoolean, which reads
     * values that are not booleans or "true"/"false" strings as false.
     */
    private fun boolOrNull(o: JSONObject, key: String): Boolean? =
        if (!o.has(key) || o.isNull(key)) null else o.optBoolean(key)

    // routes

    private fun api(session: IHTTPSession, path: String): Response {
        val m = session.method
        // "/sources/5/refresh" splits into ["sources", "5", "refresh"]. Routes are tested top to
        // bottom and the first match returns.
        val seg = path.trim('/').split('/')

        // Only the first value of a repeated query parameter is used.
        fun param(name: String) = session.parameters[name]?.firstOrNull()
        val GET = m == Method.GET
        val POST = m == Method.POST

        if (GET && path == "/state") return json(state())
        if (GET && path == "/events") return events()

        // --- remote setup ---
        if (POST && path == "/remote-setup/start")
            // The remote setup JSON is extended with "app", taken from core.cloud.wantsSignIn.
            return json(core.remoteSetup.start().toJson()
                .put("app", core.cloud.wantsSignIn).toString())
        if (POST && path == "/remote-setup/stop") { core.remoteSetup.close(); return ok() }
        if (POST && path == "/remote-type/start")
            return json(core.remoteType.start().toJson().toString())
        if (POST && path == "/remote-type/stop") { core.remoteType.stop(); return ok() }

        // --- playlist sources ---
        if (POST && path == "/sources")
            // Adds the source, answers with its new id, then publishes the source list.
            return body(session).let { json("""{"id":${core.sources.add(it)}}""").also { core.sources.publishSources() } }
        if (seg.size == 2 && seg[0] == "sources" && m == Method.PUT)
            return ok().also { core.sources.update(seg[1].toLong(), body(session)); core.sources.publishSources() }
        if (seg.size == 2 && seg[0] == "sources" && m == Method.DELETE)
            return ok().also { core.sources.delete(seg[1].toLong()) }
        if (seg.size == 3 && seg[0] == "sources" && seg[2] == "refresh" && POST)
            return ok().also {
                // Both refresh parts default to on; only the literal value "false" turns the
                // playlist or the EPG off.
                core.sources.enqueue(seg[1].toLong(), param("playlist") != "false", param("epg") != "false")
            }
        if (m == Method.PUT && path == "/active-playlist") {
            val b = body(session)
            // org.json reports a missing key as null too, so both {"id": null} and {} clear the
            // active playlist.
            core.sources.setActive(if (b.isNull("id")) null else b.getLong("id"))
            // Return the updated sources list.
            return json(JSONArray().apply {
                core.sources.list().forEach { put(core.sources.toJson(it)) }
            }.toString())
        }

        // --- catalog ---
        if (GET && path == "/live/groups")
            // Hidden groups are included only when hidden is exactly "true".
            return json(core.catalog.liveGroups(param("hidden") == "true"))
        if (GET && path == "/live/channels")
            return json(core.catalog.channels(param("group") ?: "all"))
        if (GET && path == "/epg")
            // from and to each fall back to now() when absent or not numeric.
            return json(core.catalog.epg(ids(param("ids")), param("from")?.toLongOrNull() ?: now(), param("to")?.toLongOrNull() ?: now()))
        if (GET && path == "/epg/now")
            return json(core.catalog.nowNext(ids(param("ids")), param("at")?.toLongOrNull() ?: now()))
        if (GET && path == "/epg/next")
            return json(core.catalog.nextUp(ids(param("ids")), param("after")?.toLongOrNull() ?: now()))
        if (GET && path == "/search")
            return json(core.catalog.search(param("q") ?: ""))
        if (GET && seg.size == 3 && seg[0] == "vod" && seg[2] == "groups")
            return json(core.catalog.vodGroups(vodKind(seg[1]), param("hidden") == "true"))
        if (GET && seg.size == 2 && seg[0] == "vod")
            // Defaults are group "all", sort "default", offset 0 and limit 300; supplied values
            // are passed on unchanged.
            return json(core.catalog.vodList(vodKind(seg[1]), param("group") ?: "all", param("sort") ?: "default",
                param("offset")?.toIntOrNull() ?: 0, param("limit")?.toIntOrNull() ?: 300))
        if (GET && seg.size == 2 && seg[0] == "movies")
            // A null result from the catalog becomes a 404 with "Movie not found."
            return json(core.catalog.movieDetails(seg[1].toLong()) ?: throw NoSuchElementException("Movie not found."))
        if (GET && seg.size == 2 && seg[0] == "series")
            return json(core.catalog.seriesDetails(seg[1].toLong()) ?: throw NoSuchElementException("Series not found."))

        // --- library ---
        if (POST && path == "/favorites")
            // The "ok" field carries setFavorite's boolean result; missing keys arrive as "", 0
            // and false.
            body(session).let { return json("""{"ok":${core.catalog.setFavorite(it.optString("kind"), it.optLong("id"), it.optBoolean("on"))}}""") }
        if (POST && path == "/groups/hidden")
            body(session).let { return json("""{"ok":${core.catalog.setGroupHidden(it.optLong("id"), it.optBoolean("hidden"))}}""") }
        if (m == Method.PUT && path == "/groups/order")
            body(session).let {
                val arr = it.optJSONArray("ids")
                val idList = if (arr == null) listOf<Long>()
                    else List(arr.length()) { i -> arr.optLong(i) }
                return json("""{"ok":${core.catalog.setGroupOrder(
                    it.optString("kind"), idList, it.optBoolean("reset"))}}""")
            }
        if (GET && path == "/continue")
            // Returns at most 40 entries and passes the current adult lock setting to the library.
            return json(core.library.continueWatching(40, core.settings.current.adultLocked))
        if (POST && path == "/history/mark")
            body(session).let {
                val arr = it.optJSONArray("episodeIds")
                // Without an episodeIds array, eps is null rather than an empty list; entries are
                // read as strings.
                val eps = arr?.let { a -> List(a.length()) { i -> a.optString(i) } }
                return json("""{"ok":${core.library.mark(it.optString("kind"), it.optLong("id"), eps, it.optString("state"))}}""")
            }
        if (GET && path == "/live/versions")
            // A missing or non-numeric id is passed as 0.
            return json(core.library.versions(param("id")?.toLongOrNull() ?: 0L))
        if (GET && path == "/reminders")
            return json(core.catalog.reminders())
        if (POST && path == "/reminders")
            // An empty or missing title is passed as null.
            body(session).let { return json(core.catalog.setReminder(it.optLong("channelId"), it.optLong("start"),
                it.optLong("stop"), it.optString("title").ifEmpty { null }, it.optBoolean("on"))) }

        // --- recordings ---
        if (GET && path == "/recordings") return json(core.recordings.listJson())
        if (POST && path == "/recordings") return json(core.recordings.add(body(session)))
        if (GET && path == "/recordings/storage") return json(core.recordings.storageJson())
        if (POST && path == "/recordings/storage") return json(core.recordings.chooseStorage(body(session)))
        if (POST && seg.size == 3 && seg[0] == "recordings" && seg[2] == "stop")
            return json(core.recordings.stop(seg[1].toLong()))
        if (m == Method.DELETE && seg.size == 2 && seg[0] == "recordings") {
            val id = seg[1].toLong()
            // Stop playback if the recording being deleted is playing.
            val current = JSONObject(core.player.snapshotJson()).optJSONObject("item")
            // Compares against the player's current item, so playback stops only when it shows a
            // recording with this same id.
            if (current != null && current.optString("kind") == "recording" && current.optLong("id") == id) core.player.stop()
            return json(core.recordings.delete(id))
        }

        // --- settings ---
        if (GET && path == "/settings") return json(core.settings.current.toJson().toString())
        if (m == Method.PUT && path == "/settings")
            return json(core.settings.update(body(session)).toJson().toString())
        if (POST && path == "/adult/unlock")
            return json(core.settings.unlock(body(session).optString("pin")).toJson().toString())
        if (POST && path == "/adult/check")
            // Answers ok only if checkPin returns normally; its return value is not used.
            return ok().also { core.settings.checkPin(body(session).optString("pin")) }
        if (POST && path == "/adult/pin")
            // An empty current PIN becomes null, and a pin that is JSON null or missing is passed
            // as null.
            body(session).let { return json(core.settings.setPin(it.optString("current").ifEmpty { null },
                if (it.isNull("pin")) null else it.optString("pin")).toJson().toString()) }

        // --- cloud sync ---
        if (GET && path == "/cloud")
            return json(core.cloud.stateJson())
        if (POST && path == "/cloud/signin")
            body(session).let { return json(core.cloud.signIn(it.optString("email"),
                it.optString("password"), it.optBoolean("create"), it.optBoolean("fresh")).toString()) }
        if (POST && path == "/cloud/signout") { core.cloud.signOut(); return json(core.cloud.stateJson()) }
        if (POST && path == "/cloud/sync") { core.cloud.syncNow(); return json(core.cloud.stateJson()) }
        if (POST && path == "/cloud/tv/approve")
            return json(core.cloud.approveTvSignIn(body(session).optString("code")).toString())
        if (POST && path == "/cloud/tv/cancel") { core.cloud.cancelTvSignIn(); return ok() }

        // --- updater ---
        if (GET && path == "/update")
            return json(core.updater.stateJson())
        if (POST && path == "/update/check")
            return json(core.updater.checkNow())
        if (POST && path == "/update/install")
            return json(core.updater.install())
        if (POST && path == "/update/later")
            return json(core.updater.later())

        // --- player ---
        if (POST && path == "/player/play") { core.multiview.stop(); return json(core.player.play(body(session))) }
        if (POST && path == "/player/stop") { core.player.stop(); return ok() }
        if (POST && path == "/player/pause")
            { core.player.pause(boolOrNull(body(session), "value")); return ok() }
        if (POST && path == "/player/seek")
            body(session).let { core.player.seek(it.optDouble("seconds", 0.0), it.optString("mode").ifEmpty { null }); return ok() }
        if (POST && path == "/player/volume")
            // value, delta and mute are read independently, so each one may be null.
            body(session).let { core.player.setVolume(dblOrNull(it, "value"), dblOrNull(it, "delta"), boolOrNull(it, "mute")); return ok() }
        if (POST && path == "/player/track")
            body(session).let { core.player.setTrack(it.optString("type"), it.optLong("id")); return ok() }
        if (POST && path == "/player/audio-delay")
            // The response reports the delay as returned by setAudioDelay rather than the one
            // requested.
            return json(JSONObject().put("audioDelay", core.player.setAudioDelay(body(session).optDouble("value", 0.0))).toString())
        if (POST && path == "/player/aspect")
            return json(JSONObject().put("aspect", core.player.setAspect(body(session).optString("mode").ifEmpty { null })).toString())
        if (POST && path == "/player/viewport")
            // Missing coordinates reach setViewport as NaN from optDouble; animate is clamped to 0
            // through 1000.
            body(session).let { core.player.setViewport(it.optDouble("x"), it.optDouble("y"),
                it.optDouble("w"), it.optDouble("h"), it.optDouble("vw"), it.optDouble("vh"),
                it.optInt("animate", 0).coerceIn(0, 1000)); return ok() }
        if (GET && path == "/player/state") return json(core.player.snapshotJson())

        // --- cast ---
        if (GET && path == "/cast")
            return json(core.cast.getStateJson())
        if (POST && path == "/cast/scan")
            { core.cast.scan(body(session).optBoolean("on", true)); return ok() }
        if (POST && path == "/cast/connect")
            { core.cast.connect(body(session).optString("id")); return ok() }
        if (POST && path == "/cast/disconnect")
            { core.cast.disconnect(body(session).optBoolean("resumeHere", true)); return ok() }

        // --- multiview ---
        if (POST && path == "/multiview/set")
            body(session).let {
                val arr = it.optJSONArray("channels") ?: JSONArray()
                // Takes at most four entries and keeps their positions, so [5, 0, 9, 2, 8] becomes
                // [5, null, 9, 2].
                return json(core.multiview.set(List(minOf(arr.length(), 4)) { i ->
                    arr.optLong(i, 0).takeIf { id -> id > 0 } }, it.optInt("focus", 0)))
            }
        if (POST && path == "/multiview/focus")
            return json(core.multiview.focus(body(session).optInt("index", 0)))
        if (POST && path == "/multiview/viewports")
            body(session).let {
                val arr = it.optJSONArray("rects") ?: JSONArray()
                // Each of the first four rects must be an array of at least four numbers, of which
                // the first four are kept; anything else becomes a null slot.
                core.multiview.setViewports(List(minOf(arr.length(), 4)) { i ->
                    arr.optJSONArray(i)?.let { a ->
                        if (a.length() >= 4) DoubleArray(4) { k -> a.optDouble(k, 0.0) } else null } },
                    it.optDouble("vw", 0.0), it.optDouble("vh", 0.0))
                return ok()
            }
        if (POST && path == "/multiview/retry")
            return json(core.multiview.retry(body(session).optInt("index", 0)))
        if (POST && path == "/multiview/pause")
            return json(core.multiview.pause(boolOrNull(body(session), "value")))
        if (POST && path == "/multiview/stop")
            { core.multiview.stop(); return ok() }
        if (GET && path == "/multiview/state")
            return json(core.multiview.snapshotJson())

        // --- window ---
        // Fullscreen is always on; player mode is passed to the video host, if any.
        if (POST && path == "/window/fullscreen")
            return ok()
        if (POST && path == "/window/mode")
            // Only the value "player" enables player mode; any other mode disables it, and nothing
            // happens when no host is set.
            return ok().also { core.host?.setPlayerMode(body(session).optString("mode") == "player") }

        // Reached when no route matched the method and path.
        return json(Response.Status.NOT_FOUND, err("Not found"))
    }

    // state

    private fun state(): String {
        val sources = JSONArray().apply { core.sources.list().forEach { put(core.sources.toJson(it)) } }
        // Falls back to "0.1.0" when package info cannot be read or has no versionName.
        val version = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull() ?: "0.1.0"
        return JSONObject()
            .put("version", version)
            .put("sources", sources)
            .put("settings", core.settings.current.toJson())
            .put("refresh", core.sources.state.toJson())
            .put("player", JSONObject(core.player.snapshotJson()))
            .put("window", JSONObject().put("available", false).put("fullscreen", true))
            .put("cast", JSONObject(core.cast.getStateJson()))
            .put("dataDir", ctx.filesDir.path)
            .toString()
    }

    // events

    private fun events(): Response {
        // Each client gets its own subscription; the queued messages below are already in SSE
        // format, with the blank line ending each event.
        val sub = core.hub.subscribe()
        // Tells the browser's EventSource to wait 1500 ms before reconnecting after a drop.
        sub.offer("retry: 1500\n\n")
        // Current snapshots of each area are queued first so a new client starts with full state
        // before any later events.
        sub.offer("event: player\ndata: ${core.player.snapshotJson()}\n\n")
        sub.offer("event: recordings\ndata: ${core.recordings.listJson()}\n\n")
        sub.offer("event: refresh\ndata: ${core.sources.state.toJson()}\n\n")
        sub.offer("event: multiview\ndata: ${core.multiview.snapshotJson()}\n\n")
        sub.offer("event: cast\ndata: ${core.cast.getStateJson()}\n\n")
        sub.offer("event: cloud\ndata: ${core.cloud.stateJson()}\n\n")
        sub.offer("event: update\ndata: ${core.updater.stateJson()}\n\n")
        // Turns the subscription's queue into a blocking stream that NanoHTTPD pulls from while
        // writing the chunked response.
        val stream = object : InputStream() {
            private var buf = ByteArray(0); private var pos = 0
            @Volatile private var closed = false
            // A single-byte read goes through the array version and returns -1 once the stream is
            // closed.
            override fun read(): Int { val b = ByteArray(1); return if (read(b, 0, 1) <= 0) -1 else b[0].toInt() and 0xff }
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (closed) return -1
                // A new message is fetched only after the previous one has been handed out
                // completely; pos tracks progress through a message longer than len.
                if (pos >= buf.size) {
                    // Waits up to 15 seconds; a timeout or an interrupt sends ": ping", an SSE
                    // comment that clients ignore and that keeps the connection busy.
                    val next = try { sub.poll(15, TimeUnit.SECONDS) } catch (_: InterruptedException) { null }
                    buf = (next ?: ": ping\n\n").toByteArray()
                    pos = 0
                }
                val n = minOf(len, buf.size - pos)
                System.arraycopy(buf, pos, b, off, n)
                pos += n
                return n
            }
            // Runs when the response stream is closed; it ends later reads and removes the
            // subscription from the hub.
            override fun close() { closed = true; core.hub.unsubscribe(sub) }
        }
        // Chunked because the stream has no length; X-Accel-Buffering: no asks proxies that honour
        // it to pass events through unbuffered.
        return newChunkedResponse(Response.Status.OK, "text/event-stream", stream).apply {
            addHeader("Cache-Control", "no-cache")
            addHeader("X-Accel-Buffering", "no")
        }
    }

    // static assets

    private fun asset(uri: String): Response {
        var path = uri.substringBefore('?')
        // The query string is removed first, so "/?x=1" also serves /index.html.
        if (path.isEmpty() || path == "/") path = "/index.html"
        // Paths are looked up under www in the assets; a failed open gives null.
        val fromAssets = runCatching { ctx.assets.open("www$path") }.getOrNull()
        val stream: InputStream
        if (fromAssets != null) {
            stream = fromAssets
        } else {
            // A missing path whose last segment has no dot, such as "/movies/42", serves
            // index.html, while a missing "/app.js" is a 404. Setting path to /index.html makes
            // the MIME type and headers below follow HTML.
            val leaf = path.substringAfterLast('/')
            if (leaf.contains('.')) return plain(Response.Status.NOT_FOUND, "Not found")
            path = "/index.html"; stream = ctx.assets.open("www/index.html")
        }
        // The whole file is read into memory so the response can carry an exact length.
        val bytes = stream.use { it.readBytes() }
        val mime = when (path.substringAfterLast('.').lowercase()) {
            "html" -> "text/html; charset=utf-8"
            "js", "mjs" -> "text/javascript; charset=utf-8"
            "css" -> "text/css; charset=utf-8"
            "json" -> "application/json"
            "svg" -> "image/svg+xml"
            "png" -> "image/png"
            "ico" -> "image/x-icon"
            "woff2" -> "font/woff2"
            else -> "application/octet-stream"
        }
        return newFixedLengthResponse(Response.Status.OK, mime, ByteArrayInputStream(bytes), bytes.size.toLong())
            .apply {
                // HTML is revalidated on every load and carries CSP; files under /assets/ may be
                // cached for a year.
                if (path.endsWith(".html")) {
                    addHeader("Cache-Control", "no-cache")
                    addHeader("Content-Security-Policy", CSP)
                } else if (path.startsWith("/assets/")) {
                    addHeader("Cache-Control", "public, max-age=31536000, immutable")
                }
                // Sent with every asset so browsers keep to the declared MIME type.
                addHeader("X-Content-Type-Options", "nosniff")
            }
    }

    /**
     * Plain-text responses are used for Host, token and asset failures.
     */
    private fun plain(status: Response.IStatus, body: String) =
        newFixedLengthResponse(status, "text/plain; charset=utf-8", body)

    // Responses are never gzip-compressed.
    override fun useGzipWhenAccepted(r: Response) = false

    companion object {
        /**
         * 1 MiB (1,048,576 bytes), the largest Content-Length body will accept.
         */
        private const val MAX_BODY = 1024 * 1024

        // Content-Security-Policy sent with HTML pages.
        private const val CSP =
            "default-src 'self'; " +
            "img-src * data: blob:; " +
            "style-src 'self' 'unsafe-inline'; " +
            "script-src 'self'; " +
            "connect-src 'self'; " +
            "font-src 'self' data:; " +
            "object-src 'none'; " +
            "base-uri 'none'; " +
            "frame-ancestors 'none'"
    }
}
