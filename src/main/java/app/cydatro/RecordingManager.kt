package app.cydatro

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.util.JsonWriter
import android.util.Log
import androidx.sqlite.SQLiteStatement
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.NoSuchElementException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Records scheduled live programmes into files on the device, then serves them back as local
 * playback. A row per recording in the app database, a reconciler that runs whenever anything
 * might have changed, and bytes only landing on a device file.
 *
 * - The stream is captured until the programme's listed stop time and not past it.
 * - A broken stream is reconnected rather than abandoned. The file is kept consistent across the
 *   new connection ([TsTimeline]) and the note names the dropouts.
 * - Resume positions are kept in history under the kind `recording`.
 */
class RecordingManager(
    private val ctx: Context,
    private val db: Db,
    private val catalog: Catalog,
    private val sources: SourceManager,
    private val settings: SettingsStore,
    private val hub: EventHub,
    private val host: () -> VideoHost?
) {
    private val lock = Object()

    /** id to running capture. */
    private val jobs = HashMap<Long, Job>()

    /** Whether the heartbeat thread is running. */
    private var beating = false

    /** What the foreground notification last showed, so an identical one is not posted again. */
    private var shownTitles: List<String>? = null

    /** Set once leftover "recording" rows have been reset, so that runs once per process. */
    private var recovered = false

    /** The app's label, used in notes and messages. */
    private val appName by lazy { ctx.applicationInfo.loadLabel(ctx.packageManager).toString() }

    init {
        db.write { c ->
            c.exec(
                "CREATE TABLE IF NOT EXISTS recordings (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "source_id INTEGER NOT NULL, " +
                    "channel_ext TEXT NOT NULL, " +
                    "channel_name TEXT NOT NULL, " +
                    "logo TEXT, " +
                    "title TEXT NOT NULL, " +
                    "start INTEGER NOT NULL, " +
                    "stop INTEGER NOT NULL, " +
                    "state TEXT NOT NULL, " +
                    "file TEXT, " +
                    "size INTEGER NOT NULL DEFAULT 0, " +
                    "secs REAL NOT NULL DEFAULT 0, " +
                    "note TEXT, " +
                    "adult INTEGER NOT NULL DEFAULT 0, " +
                    "created_at INTEGER NOT NULL)"
            )
            c.exec("CREATE INDEX IF NOT EXISTS ix_recordings_state ON recordings (state, start)")
        }
    }

    /** Take recordings over at process start, off the calling thread. */
    fun start() {
        thread(isDaemon = true, name = "recordings-start") {
            runCatching { tick() }.onFailure { Log.w(TAG, "Recordings could not start", it) }
        }
    }

    /** Whether a recording is running right now, read under the lock. */
    val recordingNow: Boolean
        get() = synchronized(lock) { jobs.isNotEmpty() }

    private fun SQLiteStatement.asRow() = Row(
        id = getLong(0), sourceId = getLong(1), channelExt = getText(2), channelName = getText(3),
        logo = str(4), title = getText(5), start = getLong(6), stop = getLong(7),
        state = getText(8), file = str(9), size = lng(10), secs = dbl(11),
        note = str(12), adult = bool(13)
    )

    private fun find(id: Long): Row? = db.read { c ->
        c.query(
            "SELECT r.id, r.source_id, r.channel_ext, r.channel_name, r.logo, r.title, " +
                "r.start, r.stop, r.state, r.file, r.size, r.secs, r.note, r.adult " +
                "FROM recordings r WHERE r.id = ?1", id
        ) { it.asRow() }.firstOrNull()
    }

    /** Everything kept, newest programme first, with the live state layered over the database. */
    fun listJson(): String {
        val adultOff = if (settings.current.adultLocked) "WHERE r.adult = 0 " else ""
        val live = synchronized(lock) { HashMap(jobs) }
        return db.read { c ->
            val buf = StringWriter()
            val out = JsonWriter(buf)
            out.beginArray()
            c.query(
                // The channel's current logo wins over the one stored with the row.
                "SELECT r.id, COALESCE(ch.id, 0), r.channel_name, " +
                    "COALESCE(ch.logo, r.logo), r.title, r.start, r.stop, " +
                    "r.state, r.size, r.secs, COALESCE(h.position, 0), r.note " +
                    "FROM recordings r " +
                    "LEFT JOIN channels ch ON ch.source_id = r.source_id AND ch.ext_id = r.channel_ext " +
                    "LEFT JOIN history h ON h.kind = 'recording' AND h.source_id = 0 " +
                    "AND h.ext_id = CAST(r.id AS TEXT) " +
                    adultOff + "ORDER BY r.start DESC"
            ) { r ->
                val job = live[r.getLong(0)]
                out.beginObject()
                out.f("", r.getLong(0))
                out.f("", r.lng(1))
                out.f("name", r.getText(2))
                out.f("logo", r.str(3))
                out.f("title", r.getText(4))
                out.f("", r.getLong(5))
                out.f("", r.getLong(6))
                out.f("state", if (job != null) "recording" else r.getText(7))
                out.f("size", if (job != null) job.size else r.lng(8))
                out.f("secs", if (job != null) job.secs else r.dbl(9))
                out.f("position", r.dbl(10))
                out.f("note", if (job != null) job.problem else r.str(11))
                out.endObject()
            }
            out.endArray()
            out.flush()
            buf.toString()
        }
    }

    private fun publish() = hub.publish("recordings", listJson())

    // ── Scheduling ──────────────────────────────────────────────────────────────

    /** Book a recording on a channel. */
    fun add(body: JSONObject): String {
        val ch = catalog.channel(body.optLong("channelId"))
            ?: throw NoSuchElementException("Channel not found.")
        if (catalog.isLockedAdult("live", ch.id)) {
            throw SourceException("Adult content is locked. Turn on Show adult content in Settings.")
        }

        val now = now()
        val start = maxOf(if (body.has("start") && !body.isNull("start")) body.optLong("start") else now, now)
        val end = body.optLong("end")
        if (end <= start) throw SourceException("That time has already passed.")
        if (end - start > MAX_SECONDS) throw SourceException("A recording can be at most 24 hours long.")
        val title = clean(body.optString("title"))?.take(200) ?: ch.name

        class Taken(val start: Long, val end: Long, val ext: String)
        val busy = db.read { c ->
            c.query(
                "SELECT start, stop, channel_ext FROM recordings " +
                    "WHERE source_id = ?1 AND state IN ('scheduled', 'recording') " +
                    "AND stop > ?2 AND start < ?3",
                ch.sourceId, start, end
            ) { Taken(it.getLong(0), it.getLong(1), it.getText(2)) }
        }
        if (busy.any { it.ext == ch.extId }) {
            throw SourceException("This channel is already being recorded at that time.")
        }

        // Refuse a booking that would need more connections than the line allows. The busiest
        // moment on the new programme's timeline is what matters, so two that end exactly where
        // the next begins do not count against each other.
        val providerLimit = sources.get(ch.sourceId)
            ?.let { Account.fromStored(it.accountJson) }
            ?.maxConnections?.takeIf { it > 0 }
        val limit = providerLimit ?: FALLBACK_LIMIT
        val needed = busy.maxOfOrNull { b ->
            val t = maxOf(b.start, start)
            1 + busy.count { it.start <= t && t < it.end }
        } ?: 1
        if (needed > limit) {
            throw SourceException(
                if (providerLimit != null) {
                    val n = if (limit == 1) "1 stream" else "$limit streams"
                    "Your line allows $n at once, and ${if (limit == 1) "it is" else "all of them are"} " +
                        "already recording at that time."
                } else {
                    "$appName can record $limit channels at once."
                }
            )
        }

        db.write { c ->
            val adult = c.long(
                "SELECT EXISTS (SELECT 1 FROM categories cat " +
                    "WHERE cat.id = (SELECT category_id FROM channels WHERE id = ?1) AND cat.adult = 1)",
                ch.id
            ) == 1L
            c.exec(
                "INSERT INTO recordings (source_id, channel_ext, channel_name, logo, title, " +
                    "start, stop, state, adult, created_at) " +
                    "VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, 'scheduled', ?8, ?9)",
                ch.sourceId, ch.extId, ch.name, ch.logo, title, start, end, adult, now
            )
        }
        host()?.askNotifications()
        tick()
        publish()
        return listJson()
    }

    /** End a live recording early and keep what has been written. */
    fun stop(id: Long): String {
        val j = synchronized(lock) { jobs[id] } ?: throw NoSuchElementException("That recording isn't running.")
        j.userStopped = true
        j.cancel()
        // Bounded wait, so the result is usually settled before the list is returned.
        j.finished.await(3, TimeUnit.SECONDS)
        return listJson()
    }

    /** Stop every capture and wait briefly for each to finish. */
    fun stopAll() {
        val running = synchronized(lock) { jobs.values.toList() }
        running.forEach { it.userStopped = true; it.cancel() }
        running.forEach { it.finished.await(3, TimeUnit.SECONDS) }
    }

    fun delete(id: Long): String {
        val row = find(id) ?: throw NoSuchElementException("Recording not found.")
        if (row.adult && settings.current.adultLocked) throw NoSuchElementException("Recording not found.")
        synchronized(lock) { jobs[id] }?.let { j ->
            j.discard = true
            j.cancel()
            j.finished.await(3, TimeUnit.SECONDS)
            return listJson()
        }
        remove(row.id, row.file)
        arm()
        publish()
        return listJson()
    }

    /** The file and the row, together. */
    private fun remove(id: Long, file: String?) {
        file?.let { runCatching { File(it).delete() } }
        db.write { c ->
            c.exec("DELETE FROM recordings WHERE id = ?1", id)
            // The resume position stored against it would otherwise outlive the thing it resumes.
            c.exec("DELETE FROM history WHERE kind = 'recording' AND source_id = 0 AND ext_id = ?1", id.toString())
        }
    }

    // ── Playback of what was kept ───────────────────────────────────────────────

    class Playable(val title: String, val subtitle: String, val logo: String?, val file: String)

    /** A recording the viewer can watch, by local path, so it stays watchable after its stream has gone. */
    fun playable(id: Long): Playable {
        val row = find(id) ?: throw NoSuchElementException("Recording not found.")
        if (row.adult && settings.current.adultLocked) {
            throw SourceException("Adult content is locked. Turn on Show adult content in Settings.")
        }
        val file = row.file?.takeIf { File(it).exists() }
            ?: throw SourceException("This recording's file is missing.")
        val day = SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(row.start * 1000))
        return Playable(row.title, row.channelName + "" + day, row.logo, file)
    }

    // ── Where recordings are kept ───────────────────────────────────────────────

    private fun volumes(): List<File> {
        val external = runCatching {
            ctx.getExternalFilesDirs(Environment.DIRECTORY_MOVIES).filterNotNull()
        }.getOrDefault(emptyList())
        return external.ifEmpty { listOf(File(ctx.filesDir, "recordings")) }
    }

    /** The active folder. Stored as a path, so a vanished volume falls back rather than breaking. */
    private fun folder(): File {
        val saved = db.read { c -> c.text("SELECT value FROM settings WHERE key = ?1", "recordFolder") }
        val volumes = volumes()
        return volumes.firstOrNull { it.path == saved } ?: volumes.first()
    }

    private fun space(file: File): Pair<Long, Long> = runCatching {
        // Before the folder has been created, the volume's free space is what matters.
        val target = if (file.exists()) file else file.parentFile ?: file
        val st = StatFs(target.path)
        st.availableBytes to st.totalBytes
    }.getOrDefault(Long.MAX_VALUE to 0L)

    private fun isRemovable(file: File): Boolean =
        runCatching { Environment.isExternalStorageRemovable(file) }.getOrDefault(false)

    fun storageJson(): String {
        val current = folder()
        val (free, total) = space(current)
        var removable = 0
        val array = JSONArray()
        volumes().forEachIndexed { i, v ->
            val (vFree, vTotal) = space(v)
            val label = if (isRemovable(v)) {
                removable++
                "USB drive or SD card${if (removable > 1) " $removable" else ""}"
            } else {
                "This device"
            }
            array.put(JSONObject()
                .put("", i.toString())
                .put("label", label)
                .put("free", vFree)
                .put("total", vTotal)
                .put("current", v.path == current.path))
        }
        return JSONObject()
            .put("path", current.path).put("free", free).put("total", total)
            .put("canPick", false)
            .put("volumes", array).toString()
    }

    fun chooseStorage(body: JSONObject): String {
        // A volume is named by its index rather than its path, so a request can only pick a
        // folder that was offered.
        body.optString("").toIntOrNull()?.let { i ->
            volumes().getOrNull(i)?.let { v ->
                db.write { c ->
                    c.exec(
                        "INSERT INTO settings (key, value) VALUES (?1, ?2) " +
                            "ON CONFLICT(key) DO UPDATE SET value = excluded.value",
                        "recordFolder", v.path
                    )
                }
                return storageJson()
            }
        }
        throw SourceException("That storage is not available.")
    }

    // ── Files ───────────────────────────────────────────────────────────────────

    private fun newFile(r: Row): File {
        val dir = folder()
        dir.mkdirs()
        val stamp = SimpleDateFormat("", Locale.US).format(Date(r.start * 1000))
        // The channel is left out of the name when the title already is the channel.
        val base = safeName(if (r.title == r.channelName) r.title else "${r.title} - ${r.channelName}")
        var file = File(dir, "$base $stamp" + "")
        var n = 2
        while (file.exists()) { file = File(dir, "$base $stamp ($n" + ""); n++ }
        return file
    }

    private fun safeName(s: String): String {
        val cleaned = s.replace("".toRegex(), " ").replace("".toRegex(), " ").trim(*charArrayOf())
        val base = if (cleaned.length > MAX_NAME) cleaned.take(MAX_NAME).trim(*charArrayOf()) else cleaned
        return base.ifEmpty { "Recording" }
    }

    // ── Reconciliation ──────────────────────────────────────────────────────────

    /** Start what is due and settle what has finished. Safe to call at any rate. */
    fun tick() {
        synchronized(lock) {
            // A "recording" row with no job belongs to a process that died mid-capture. Put it
            // back to "scheduled" so it is started fresh if still in range, or settled once its
            // time has passed.
            if (!recovered) {
                recovered = true
                db.write { c -> c.exec("UPDATE recordings SET state = 'scheduled' WHERE state = 'recording'") }
            }
        }
        val now = now()
        val due = db.read { c ->
            c.query(
                "SELECT r.id, r.source_id, r.channel_ext, r.channel_name, r.logo, r.title, " +
                    "r.start, r.stop, r.state, r.file, r.size, r.secs, r.note, r.adult " +
                    "FROM recordings r WHERE r.state = 'scheduled' AND r.start <= ?1 ORDER BY r.start", now
            ) { it.asRow() }
        }
        for (row in due) {
            if (row.stop <= now) expire(row) else begin(row)
        }

        arm()
        showService()
    }

    /** Ask the OS to call back when the next booking comes due. */
    private fun arm() {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val pending = PendingIntent.getBroadcast(ctx, 0, Intent(ctx, RecordAlarm::class.java), flags)
        val next = db.read { c ->
            c.long("SELECT MIN(start) FROM recordings WHERE state = 'scheduled'")
        }
        if (next == null) {
            am.cancel(pending)
            return
        }
        val at = next * 1000
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "Exact alarms not allowed", e)
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }

    @Synchronized
    private fun showService() {
        val titles = synchronized(lock) { jobs.values.map { it.title }.sorted() }
        synchronized(lock) {
            if (titles == shownTitles) return
            shownTitles = titles
        }
        if (titles.isEmpty()) RecordService.stop(ctx) else RecordService.start(ctx, titles)
    }

    /** A booking whose time passed while the process was not running. */
    private fun expire(r: Row) {
        val size = r.file?.let { File(it).length() } ?: 0L
        db.write { c ->
            val state = if (size > 0) "done" else "failed"
            val note = if (size > 0) " closed before this finished." else " wasn't running when this was on."
            c.exec(
                "UPDATE recordings SET state = ?1, size = ?2, note = ?3 WHERE id = ?4",
                state, size, appName + note, r.id
            )
        }
        publish()
    }

    private fun begin(r: Row) {
        val job = synchronized(lock) {
            if (jobs.containsKey(r.id)) return // already under way
            Job(r.id, r.title, r.stop).also {
                // A capture carried over from before keeps its progress.
                it.size = r.size
                it.secs = r.secs
                jobs[r.id] = it
            }
        }
        val started = try {
            db.write { c ->
                c.exec("UPDATE recordings SET state = 'recording', note = NULL WHERE id = ?1 AND state = 'scheduled'", r.id)
                c.long("SELECT changes()") == 1L
            }
        } catch (e: Exception) {
            synchronized(lock) { jobs.remove(r.id) }
            throw e
        }
        if (!started) {
            // The row was deleted or finished under us; nothing to capture.
            synchronized(lock) { jobs.remove(r.id) }
            return
        }
        thread(isDaemon = true, name = "record-${r.id}") { record(job, r) }
        heartbeat()
        publish()
    }

    /**
     * Enforces each active recording's stop time once a second and saves progress every five
     * seconds. One thread runs while anything is recording and exits when the last stops.
     */
    private fun heartbeat() {
        synchronized(lock) {
            if (beating) return
            beating = true
        }
        thread(isDaemon = true, name = "recordings-beat") {
            var seconds = 0
            while (true) {
                try { Thread.sleep(1000) } catch (e: InterruptedException) {}
                // Read under the same lock that beginning one holds, so a recording that was not
                // up when this last looked is not missed.
                val live = synchronized(lock) {
                    if (jobs.isEmpty()) { beating = false; return@thread }
                    jobs.values.toList()
                }
                val now = now()
                for (j in live) {
                    if (now >= j.end && !j.cancelled) j.cancel()
                }
                if (++seconds % 5 == 0) runCatching {
                    db.write { c ->
                        for (j in live) c.exec("UPDATE recordings SET size = ?1, secs = ?2 WHERE id = ?3",
                            j.size, j.secs, j.id)
                    }
                    publish()
                }
            }
        }
    }

    private fun record(job: Job, row: Row) {
        var problem: String? = null
        var file: String? = null
        try {
            val target = row.file?.let { File(it) }?.takeIf { it.exists() } ?: newFile(row)
            file = target.path
            // The file is committed to before a byte is written, so a capture killed at this
            // moment is found by the next launch rather than leaking.
            db.write { c -> c.exec("UPDATE recordings SET file = ?1 WHERE id = ?2", target.path, row.id) }

            if (target.length() > 0) job.timeline.seed(target)

            FileOutputStream(target, /* append */ true).use { out ->
                var fails = 0
                job.size = target.length()
                while (!job.cancelled && now() < job.end) {
                    if (space(target).first < MIN_FREE) {
                        problem = "Stopped early: the disk is almost full."
                        break
                    }
                    val before = job.size
                    try {
                        capture(job, row, out, target)
                        problem = "The stream ended."
                    } catch (e: CannotRecord) {
                        // Retrying an address that will not work again is just a slower failure.
                        problem = e.message
                        break
                    } catch (e: Exception) {
                        problem = friendly(e)
                        if (!job.cancelled) {
                            Log.w(TAG, "Recording ${row.id}: ${e.javaClass.simpleName} ${e.message?.let(::redact)}")
                        }
                    }
                    if (job.cancelled || now() >= job.end) { problem = null; break }

                    // A reconnect that put nothing on disk backs off further each time.
                    if (job.size > before) {
                        job.drops++
                        fails = 1
                    } else {
                        fails++
                    }
                    val wait = minOf(fails * 2L, 15L)
                    job.problem = problem
                    if (job.stopped.await(wait, TimeUnit.SECONDS)) break
                }
            }
        } catch (e: Exception) {
            problem = "Could not write the file: ${e.message}"
            Log.w(TAG, "Recording ${row.id} failed", e)
        } finally {
            finish(job, row, file, problem)
        }
    }

    /** Settle a capture and let go of it. */
    private fun finish(job: Job, row: Row, file: String?, problem: String?) {
        synchronized(lock) { jobs.remove(job.id) }
        runCatching {
            when {
                job.discard -> remove(row.id, file)
                job.size <= 0L -> {
                    file?.let { runCatching { File(it).delete() } }
                    // Nothing was ever written.
                    val why = problem ?: if (job.userStopped) "Stopped before any video arrived."
                              else "No video arrived from the provider."
                    db.write { c ->
                        c.exec(
                            "UPDATE recordings SET state = 'failed', stop = MIN(stop, ?1), " +
                                "size = 0, file = NULL, note = ?2 WHERE id = ?3", now(), why, row.id
                        )
                    }
                }
                else -> {
                    var why = problem
                    if (why == null && job.drops > 0) {
                        why = "The stream dropped ${job.drops} time${if (job.drops == 1) "" else ""}, " +
                            "so short parts are missing."
                    }
                    db.write { c ->
                        c.exec(
                            "UPDATE recordings SET state = 'done', stop = MIN(stop, ?1), " +
                                "size = ?2, secs = ?3, note = ?4 WHERE id = ?5",
                            now(), job.size, job.secs, why, row.id
                        )
                    }
                }
            }
        }.onFailure { Log.e(TAG, "Saving a finished recording failed", it) }
        // Released even when saving failed, so a waiter is not held to its whole deadline.
        job.finished.countDown()
        runCatching { publish(); arm(); showService() }
    }

    /** Put whatever interrupted the read into words a person can act on. */
    private fun friendly(e: Exception): String {
        if (e is Refused) return when (e.code) {
            401 -> "The provider rejected the login for this stream (HTTP 401)."
            403 -> "The provider refused the stream (HTTP 403). The account may be using all of its connections."
            404 -> "The provider says this stream does not exist (HTTP 404)."
            458, 509 -> "The provider's connection limit was reached."
            else -> "The provider answered with an error (HTTP ${e.code})."
        }
        if (e is SocketTimeoutException) return "The stream stopped sending video."
        if (e is SourceException) return e.message ?: "The stream could not be reached."
        return "The stream could not be reached."
    }

    // ── The wire ────────────────────────────────────────────────────────────────

    /** A resolved address and the headers to request it with. Resolved again on every reconnect. */
    private class Target(val url: String, val userAgent: String, val referrer: String?)

    private fun resolve(row: Row): Target {
        val id = db.read { c ->
            c.long("SELECT id FROM channels WHERE source_id = ?1 AND ext_id = ?2", row.sourceId, row.channelExt)
        } ?: throw CannotRecord("This channel is no longer in your playlist.")
        val ch = catalog.channel(id) ?: throw CannotRecord("This channel is no longer in your playlist.")
        val src = sources.get(ch.sourceId) ?: throw CannotRecord("This channel's playlist was removed.")
        val options = ch.headers?.takeIf { it.isNotEmpty() }?.let { runCatching { JSONObject(it) }.getOrNull() }
        val userAgent = clean(options?.optString("userAgent")) ?: sources.userAgentFor(src)
        val referrer = clean(options?.optString("referrer"))

        val source = when (src.kind) {
            "xtream" -> sources.client(src).liveUrl(ch.extId, src.output)
            "stalker" -> sources.stalkerLink(src, "", ch.url, null)
            else -> ch.url ?: throw CannotRecord("This channel has no stream address.")
        }
        return Target(source, userAgent, referrer)
    }

    /** Open a connection the job can tear down, following up to six redirects by hand. */
    private fun open(job: Job, url: String, t: Target): HttpURLConnection {
        var target = URL(url)
        repeat(6) {
            val conn = target.openConnection() as HttpURLConnection
            job.conn = conn
            conn.instanceFollowRedirects = false // followed by hand, to cap how far
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("User-Agent", t.userAgent)
            // The bytes as sent, without another layer of compression.
            conn.setRequestProperty("Accept-Encoding", "identity")
            t.referrer?.let { conn.setRequestProperty("Referer", it) }
            val code = conn.responseCode
            when (code) {
                in 200..299 -> return conn
                in 300..399 -> {
                    val loc = conn.getHeaderField("Location")
                    conn.disconnect()
                    if (loc == null) throw Refused(code)
                    target = URL(target, loc)
                }
                else -> {
                    conn.disconnect()
                    throw Refused(code)
                }
            }
        }
        throw IOException("Too many redirects")
    }

    /** One connection against whatever the stream is, until it stops, fails, the stop time passes or the disk fills. */
    private fun capture(job: Job, row: Row, out: FileOutputStream, file: File) {
        val t = resolve(row)
        job.lastWrite = 0L
        if (!t.url.startsWith("http://", true) && !t.url.startsWith("https://", true)) {
            throw CannotRecord("This channel's stream type can't be recorded.")
        }
        val conn = open(job, t.url, t)
        try {
            val input = conn.inputStream
            // A seven byte look at the start tells an HLS playlist from a transport stream.
            val sniff = ByteArray(7)
            var got = 0
            while (got < 7) {
                val n = input.read(sniff, got, 7 - got)
                if (n < 0) break
                got += n
            }
            if (got == 7 && String(sniff, Charsets.US_ASCII) == "") {
                val text = "" + input.readBytes().toString(Charsets.UTF_8)
                val playlistUrl = conn.url.toString()
                conn.disconnect()
                hls(job, playlistUrl, text, t, out, file)
            } else {
                job.timeline.newConnection()
                pump(input, sniff, got, job, out, file, rawStream = false)
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun getText(job: Job, url: String, t: Target): String {
        val conn = open(job, url, t)
        try {
            return conn.inputStream.readBytes().toString(Charsets.UTF_8)
        } finally {
            conn.disconnect()
        }
    }

    private fun hls(job: Job, startUrl: String, startText: String, t: Target, out: FileOutputStream, file: File) {
        var url = startUrl
        var text = startText
        var lastProgress = SystemClock.elapsedRealtime()
        while (!job.cancelled && now() < job.end) {
            val pl = HlsPlaylist.parse(url, text)
            if (pl.variants.isNotEmpty()) {
                // A master playlist: pick the highest rung.
                url = pl.variants.maxByOrNull { it.first }!!.second
                text = getText(job, url, t)
                continue
            }
            if (pl.encrypted) {
                throw CannotRecord("This channel's stream is encrypted, so it can't be recorded.")
            }

            // A playlist that moved behind our back would otherwise find every segment already
            // seen and sit there never recording again while looking alive.
            if (pl.segments.isNotEmpty() && pl.segments.last().seq < job.lastSeq) {
                job.lastSeq = pl.segments.first().seq - 1
            }
            val init = pl.init
            // New initialisation data is written once, ahead of the segments that need it.
            if (init != null && init != job.init) {
                download(job, init, t, out, file, /* raw */ true)
                job.init = init
            }
            for (seg in pl.segments) {
                if (seg.seq <= job.lastSeq) continue
                if (job.cancelled || now() >= job.end) return
                // A discontinuity or a gap in the sequence is where the stream has to be carried
                // across as if a new connection began.
                if (seg.jump || (job.lastSeq >= 0 && seg.seq != job.lastSeq + 1)) {
                    job.timeline.newConnection()
                }
                download(job, seg.url, t, out, file, /* raw */ init != null)
                job.lastSeq = seg.seq
                lastProgress = SystemClock.elapsedRealtime()
            }

            if (pl.ended) return
            if (SystemClock.elapsedRealtime() - lastProgress > 40_000) throw SocketTimeoutException()

            // Wait half a target duration, and never long enough to miss the stop time by much.
            val pause = (pl.target / 2).coerceIn(1.0, 6.0)
            if (job.stopped.await((pause * 1000).toLong(), TimeUnit.MILLISECONDS)) return
            text = getText(job, url, t)
        }
    }

    private fun download(job: Job, url: String, t: Target, out: FileOutputStream, file: File, raw: Boolean) {
        val conn = open(job, url, t)
        try {
            pump(conn.inputStream, ByteArray(0), 0, job, out, file, rawStream = raw)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Move bytes from a connection to the file until the connection ends.
     *
     * A transport stream is written in whole packets from its first sync byte on; a partial
     * packet is held back until the rest arrives.
     */
    private fun pump(
        input: InputStream, head: ByteArray, headLen0: Int, job: Job,
        out: FileOutputStream, file: File, rawStream: Boolean
    ) {
        var headLen = headLen0
        var raw = rawStream
        val buffer = job.buffer
        System.arraycopy(head, 0, buffer, 0, headLen)
        var lastCheck = SystemClock.elapsedRealtime()
        var aligned = false
        while (!job.cancelled && now() < job.end) {
            val n = input.read(buffer, headLen, buffer.size - headLen)
            if (n < 0) break
            headLen += n

            var offset = 0
            if (!raw && !aligned) {
                // Wait for a little over three packets before looking for alignment.
                if (headLen < 565) continue
                if (buffer[0] == '<'.code.toByte()) {
                    throw CannotRecord("The provider sent a web page instead of video.")
                }
                offset = findSync(buffer, headLen)
                if (offset >= 0) {
                    aligned = true
                } else {
                    // After 64 KiB with no sync, stop looking and write the bytes as they come.
                    if (headLen < 65536) continue
                    offset = 0
                    raw = true
                }
            }

            val whole = if (raw) headLen else (headLen - offset) / 188 * 188 + offset
            if (whole > offset) {
                if (!raw) job.timeline.apply(buffer, offset, whole)
                val count = whole - offset
                try {
                    out.write(buffer, offset, count)
                } catch (e: IOException) {
                    throw CannotRecord("Could not write the file: ${e.message}")
                }
                job.size += count
                job.problem = null
                val at = SystemClock.elapsedRealtime()
                if (job.lastWrite > 0) job.secs += (at - job.lastWrite) / 1000.0
                // Free space is checked while writing, at most every ten seconds.
                if (at - lastCheck > 10_000) {
                    if (space(file).first < MIN_FREE) {
                        throw CannotRecord("Stopped early: the disk is almost full.")
                    }
                    lastCheck = at
                }
                job.lastWrite = at
            }

            headLen -= whole
            if (headLen > 0) System.arraycopy(buffer, whole, buffer, 0, headLen)
        }
    }

    /** A recording in flight. [discard] means the file and row are removed when it ends. */
    private class Job(val id: Long, val title: String, val end: Long) {
        @Volatile var cancelled = false
        @Volatile var discard = false
        @Volatile var userStopped = false
        @Volatile var conn: HttpURLConnection? = null
        val stopped = CountDownLatch(1)
        val finished = CountDownLatch(1)

        @Volatile var size = 0L
        @Volatile var secs = 0.0

        /** One per recording because two can be writing at once; reused across reconnects. */
        val buffer = ByteArray(256 * 1024)
        /** Keeps the written stream consistent across reconnects. */
        val timeline = TsTimeline()

        /** What is interrupting the stream, shown while recording. */
        @Volatile var problem: String? = null
        @Volatile var drops = 0

        /** When the last bytes were written on this connection; an HLS playlist's segments share it. */
        var lastWrite = 0L

        /** The highest media sequence written, and the initialisation data last applied. */
        var lastSeq = -1L
        var init: String? = null

        fun cancel() {
            cancelled = true
            stopped.countDown()
            runCatching { conn?.disconnect() }
        }
    }

    /** The row as the byte capture reads it. */
    private class Row(
        val id: Long, val sourceId: Long, val channelExt: String, val channelName: String,
        val logo: String?, val title: String, val start: Long, val stop: Long,
        val state: String, val file: String?, val size: Long, val secs: Double,
        val note: String?, val adult: Boolean
    )

    companion object {
        private const val TAG = ""
        private const val MAX_SECONDS = 24L * 60 * 60
        private const val MAX_NAME = 100
        /** Stop before the programme's end when the volume has less than this free. */
        private const val MIN_FREE = 512L * 1024 * 1024
        /** Used only when the provider has not said how many connections a line has. */
        private const val FALLBACK_LIMIT = 6
    }
}
