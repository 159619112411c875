/*
 * Manages playlist sources (Xtream accounts, stalker portals and M3U playlists) stored in SQLite:
 * it adds, edits, activates and deletes them, and refreshes their catalogs and TV guides.
 * Refreshes run one at a time on a single worker thread. enqueue() and the 30-minute timer feed
 * it, and run() calls the kind-specific loader, then the guide import; every loader saves its rows
 * through writeItems() using a generation sweep. Deleting a source marks its id in `deleted`, so a
 * running refresh stops at its next stillThere() check and run() purges anything written late. A
 * deleted account's fingerprint and id are kept in the signedOut setting, so adding the same
 * account again reclaims the old id and the rows purge() left behind.
 */
package app.cydatro

import android.net.Uri
import android.util.Log
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.SocketTimeoutException
import java.net.URI
import java.security.MessageDigest
import java.util.Collections
import java.util.NoSuchElementException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * cacheDir holds the temporary guide downloads, named "<id>-…", which refreshes delete when done
 * and purge() removes by that prefix.
 */
class SourceManager(
    private val db: Db,
    private val settings: SettingsStore,
    private val hub: EventHub,
    private val cacheDir: File,
) {
    /** Thrown when the source was deleted while a refresh of it was running. */
    private class PlaylistDeleted : Exception()

    /**
     * Id of the source the worker is refreshing now, or 0 when idle. It is volatile because
     * enqueueStale() reads it on the timer thread to skip that source.
     */
    @Volatile private var runningId: Long = 0
    /**
     * One thread, so refreshes never overlap and run in the order they were queued. Daemon threads
     * do not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "cydatro-refresh").apply { isDaemon = true }
    }
    /**
     * Runs enqueueStale() on its own thread, so a long refresh on the worker does not delay the
     * staleness check.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "cydatro-timer").apply { isDaemon = true }
    }
    /**
     * Ids queued on the worker but not yet started. Every access is inside synchronized(pending),
     * and run() removes its id first, so a request that arrives during a run queues one more run.
     */
    private val pending = HashSet<Long>()

    /**
     * Sources deleted while this process runs. A refresh still running for one of them
     * stops at its next check instead of writing rows for a source that is gone.
     */
    private val deleted = Collections.synchronizedSet(HashSet<Long>())

    /** Guide-refresh failures are retried after 2 hours, not on every 30-minute tick. */
    private val guideRetryAt = ConcurrentHashMap<Long, Long>()

    /** Prefix of the status message a failed guide refresh leaves behind. */
    private val guideFailed = "TV guide failed: "

    /** Called after the catalog changes: a source was added, refreshed, changed or deleted. */
    var onCatalogChanged: (() -> Unit)? = null

    /**
     * Catches category names such as "Adult", "Adults only", "XXX", "18+" or "+ 18", and words
     * that begin with the porn or erotic stems. writeItems() marks any category it matches as
     * adult.
     */
    private val adultName = Regex(
        """\badults?\b|\bxxx\b|18\s*\+|\+\s*18|\bporn|\berotic""",
        RegexOption.IGNORE_CASE
    )

    /**
     * The latest refresh progress shown to the web UI. It is replaced as a whole object and marked
     * volatile, so other threads see a complete value.
     */
    @Volatile var state = RefreshState()
        private set

    /**
     * Logged-in portal clients per source id. stalker() reuses one only while its endpoint and MAC
     * still match the stored source.
     */
    private val stalkers = ConcurrentHashMap<Long, StalkerClient>()
    private val catchupGuide = CatchupGuide(db)

    private val yearInName = Regex("")
    private val trailingId = Regex("")

    /**
     * Checks for stale sources 3 seconds after start and then 30 minutes after each check ends.
     * runCatching matters here: an exception escaping a scheduled task would stop every later run.
     * Each call schedules another repeating task.
     */
    fun startAutoRefresh() {
        timer.scheduleWithFixedDelay({ runCatching { enqueueStale() }.onFailure { Log.w(TAG, "auto refresh", it) } },
            3, 30 * 60, TimeUnit.SECONDS)
    }

    /**
     * Reads one row in the column order of `cols`, so the two must change together. epg_urls_auto
     * is a JSON array of strings; when it is null or not valid JSON the list is empty.
     */
    private fun SQLiteStatement.row() = SourceRecord(
        id = getLong(0), name = getText(1), kind = getText(2), url = getText(3),
        username = str(4), password = str(5), epgUrl = str(6),
        epgUrlsAuto = str(7)?.let { runCatching { JSONArray(it) }.getOrNull() }
            ?.let { a -> (0 until a.length()).map { i -> a.getString(i) } }
            ?: emptyList(),
        epgShift = lng(8).toInt(), userAgent = str(9), output = str(10) ?: "",
        enabled = bool(11), refreshedAt = lngN(12), epgRefreshedAt = lngN(13),
        status = str(14), statusMessage = str(15),
        accountJson = str(16), countsJson = str(17),
        active = bool(18),
    )

    /**
     * There are 19 columns. The last one is 1 only when the source is enabled and its id equals
     * the activePlaylist setting. With no such setting the subquery is NULL, the comparison is
     * NULL, and COALESCE turns that into 0.
     */
    private val cols = "id, name, kind, url, username, password, epg_url, epg_urls_auto, epg_shift, " +
        "user_agent, output, enabled, refreshed_at, epg_refreshed_at, status, status_message, account, counts, " +
        // The last column tells whether the source is the active one.
        "COALESCE(enabled = 1 AND id = (SELECT CAST(value AS INTEGER) FROM settings WHERE key = '$ACTIVE_KEY'), 0)"

    /**
     * Sources are listed by their sort value, with the id breaking ties. add() and addStalker()
     * give a new source MAX(sort)+1, so it comes last.
     */
    fun list(): List<SourceRecord> = db.read {
        query("SELECT $cols FROM sources ORDER BY sort, id") { row() }
    }

    fun get(id: Long): SourceRecord? = db.read {
        query("SELECT $cols FROM sources WHERE id = ?1", id) { row() }.firstOrNull()
    }

    /**
     * The source's own agent wins when clean() keeps it. Otherwise a stalker source uses the
     * set-top-box agent, and every other kind uses the agent from the settings.
     */
    fun userAgentFor(s: SourceRecord): String = clean(s.userAgent)
        ?: if (s.kind == "stalker") STB_USER_AGENT else settings.current.effectiveUserAgent

    fun client(s: SourceRecord) =
        XtreamClient(s.url, s.username.orEmpty(), s.password.orEmpty(), userAgentFor(s))

    /**
     * The cache key is only the source id, so the endpoint and MAC are compared as well. After an
     * edit to either, a new client is built and replaces the cached one. The client gets the
     * source's raw userAgent, not userAgentFor().
     */
    fun stalker(s: SourceRecord): StalkerClient {
        val cached = stalkers[s.id]
        if (cached != null && cached.endpoint == s.url && cached.mac == s.username) return cached
        return StalkerClient(s.url, s.username.orEmpty(), s.userAgent).also { stalkers[s.id] = it }
    }

    /**
     * A blank or missing command fails at once with a message the UI can show. Any other
     * SourceException from create_link is rethrown unless the fallback applies.
     */
    fun stalkerLink(s: SourceRecord, type: String, cmd: String?, series: String?): String {
        val c = clean(cmd)
            ?: throw SourceException("This item has no stream address.")
        return try {
            stalker(s).createLink(type, c, series)
        } catch (e: SourceException) {
            // When create_link fails, a listed address that plays on its own is used instead.
            if (StalkerClient.isPlayable(c)) {
                Log.i(TAG, "create_link failed (${e.message}); using the listed address")
                StalkerClient.streamUrl(c)!!
            } else throw e
        }
    }

    /** Public representation of a source for the web UI. */
    fun toJson(s: SourceRecord): JSONObject {
        // Only xtream and stalker sources count as private here; this flag alone picks which
        // branch the url field takes.
        val private = s.kind == "xtream" || s.kind == "stalker"
        // putOpt() skips null values, so unset fields and stored account or counts JSON that no
        // longer parses are simply left out of the object.
        return JSONObject()
            .put("", s.id).put("name", s.name).put("kind", s.kind)
            .put("url", if (private) s.url else redact(s.url))
            .putOpt("username", s.username)
            // Presence only, never the password itself.
            .put("hasPassword", !s.password.isNullOrEmpty())
            .putOpt("", s.epgUrl?.let(::redact)).putOpt("userAgent", s.userAgent)
            .put("epgShift", s.epgShift).put("output", s.output).put("enabled", s.enabled)
            .put("active", s.active)
            .putOpt("status", s.status).putOpt("statusMessage", s.statusMessage)
            .putOpt("refreshedAt", s.refreshedAt).putOpt("epgRefreshedAt", s.epgRefreshedAt)
            .putOpt("account", s.accountJson?.let { runCatching { JSONObject(it) }.getOrNull() })
            .putOpt("counts", s.countsJson?.let { runCatching { JSONObject(it) }.getOrNull() })
    }

    /** Push the current source list to the web UI. */
    fun publishSources() {
        // Rebuilds the whole list from the database each time and sends it on the "sources"
        // channel, so the UI always receives a full snapshot, never a diff.
        val arr = JSONArray()
        for (s in list()) arr.put(toJson(s))
        hub.publish("sources", arr.toString())
    }

    /**
     * Adds a cloud copy as a new source. A signed-out account with the same fingerprint
     * gives its old ID back, so its remaining rows belong to the source again.
     */
    fun addFromCloud(login: CloudLogin): Long {
        // Only Xtream URLs are normalised, which keeps the fingerprint and the stored url in the
        // same form that add() uses.
        val url = if (login.kind == "xtream") XtreamClient.normalizeBase(login.url) else login.url.trim()
        // Xtream and stalker identify the account by (endpoint, username).
        val username = login.username.takeIf { login.kind == "xtream" || login.kind == "stalker" }
        // BEGIN IMMEDIATE takes the write lock before takeSignedOut() reads the signedOut list.
        // Taking the entry and inserting the row is therefore one atomic step, and a concurrent
        // delete cannot record the same id in between.
        val (id, reclaimed) = db.write {
            execSQL("BEGIN IMMEDIATE")
            try {
                // The id is null unless a signed-out entry of this account was found and no source
                // uses its id; only then is the old id written back explicitly.
                val id = takeSignedOut(accountKey(login.kind, url, username))
                val newId = long(
                    "INSERT INTO sources (name, kind, url, username, password, epg_url, epg_shift, " +
                        "user_agent, output, enabled, created_at, sort, status, id) VALUES " +
                        "(?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, 'pending', ?13) " +
                        "RETURNING id",
                    login.name, login.kind, url, username, login.password.takeIf { login.kind == "xtream" },
                    login.epgUrl, login.epgShift, login.userAgent, if (login.output != "") "" else "",
                    login.enabled, now(), login.sort, id,
                )!!
                // reclaimed is true exactly when an old id was reused. The outer `id` is the
                // returned row id, which equals the reclaimed one in that case.
                val result = newId to (id != null)
                execSQL("COMMIT")
                result
            } catch (e: Throwable) {
                try { execSQL("ROLLBACK") } catch (e2: Throwable) {}
                throw e
            }
        }
        // A reused id may still be in `deleted` from the earlier delete; without this,
        // stillThere() would stop every refresh of the new source.
        if (reclaimed) deleted.remove(id)
        Log.i(TAG, "Added ${login.kind} source #$id from the cloud copy")
        // A disabled copy is stored but not fetched; run() would skip it anyway.
        if (login.enabled) enqueue(id, playlist = true, epg = true)
        return id
    }

    /**
     * Applies a cloud copy to a source that already exists. A refresh is queued only
     * when the copy changed something that affects the fetched data, or enabled the source.
     */
    fun updateFromCloud(id: Long, login: CloudLogin) {
        // A source deleted meanwhile is ignored quietly. The kind is never taken from the copy, so
        // URL normalisation follows the stored kind.
        val old = get(id) ?: return
        val url = if (old.kind == "xtream") XtreamClient.normalizeBase(login.url) else login.url.trim()
        db.write {
            exec(
                "UPDATE sources SET name = ?1, url = ?2, username = ?3, password = ?4, " +
                    "epg_url = ?5, epg_shift = ?6, user_agent = ?7, output = ?8, " +
                    "enabled = ?9, sort = ?10 WHERE id = ?11",
                login.name, url,
                if (old.kind == "xtream" || old.kind == "stalker") login.username else null,
                if (old.kind == "xtream") login.password else null,
                login.epgUrl, login.epgShift, login.userAgent, if (login.output != "") "" else "",
                login.enabled, login.sort, id,
            )
        }
        // A stalker source keeps a logged-in client; a changed MAC or URL must not reuse it.
        if (old.kind == "stalker") stalkers.remove(id)
        // Only fields that change what is downloaded count here. A new name or sort order alone
        // does not cause a refetch.
        val changed = url != old.url || login.username != old.username ||
            (old.kind == "xtream" && login.password != old.password) ||
            login.epgUrl != old.epgUrl || login.epgShift != old.epgShift ||
            login.userAgent != old.userAgent || login.output != old.output
        // Refetch what changed; a disabled source is not queued.
        if (login.enabled && (changed || !old.enabled)) {
            enqueue(id, playlist = true, epg = true)
        }
    }

    /** Catalog rows changed: tell the listeners and the web UI. */
    fun notifyChanged() {
        // Listeners run first and the web UI snapshot second, both on the caller's thread.
        onCatalogChanged?.invoke()
        publishSources()
    }

    private fun isUrl(s: String) = s.startsWith("http://", true) || s.startsWith("https://", true)

    /**
     * Validates the input, signs in or probes the playlist over the network, and only then writes
     * the row. A rejected source therefore leaves nothing behind. On success it may take over the
     * active slot and queues a full refresh.
     */
    fun add(input: JSONObject): Long {
        if (input.optString("kind") == "stalker") return addStalker(input)
        var kind = if (input.optString("kind") == "") "" else "xtream"
        val url = input.s("url") ?: throw SourceException(
            if (kind == "xtream") "Enter the server address." else "Enter the playlist URL."
        )
        var username = input.s("username")
        var password = input.optString("password").takeIf { it.isNotEmpty() }
        val userAgent = input.s("userAgent")
        val ua = userAgent ?: settings.current.effectiveUserAgent

        // Missing Xtream credentials are taken from the URL itself. Fields given in the input are
        // never overwritten, so a typed password beats the one in the link.
        if (kind == "xtream" && (username == null || password == null)) {
            val (u, p) = XtreamClient.credentialsFromUrl(url)
            if (username == null) username = u
            if (password == null) password = p
        }

        var account: Account? = null
        // Credentials embedded in the link are tried against the player API first; when it
        // accepts them, the source is stored as an Xtream account.
        if (kind == "" && isUrl(url) && url.contains("", true)) {
            val (u, p) = XtreamClient.credentialsFromUrl(url)
            if (u != null && p != null) {
                try {
                    // Any failure, whether network, parsing or rejected login, leaves the source
                    // as a plain playlist; only an accepted login switches it to Xtream.
                    val parsed = Account.parse(XtreamClient(url, u, p, ua).getObject(null))
                    if (parsed.auth) { kind = "xtream"; username = u; password = p; account = parsed }
                } catch (e: Exception) {
                    Log.i(TAG, "get.php link has no working player_api; keeping it as M3U")
                }
            }
        }

        // An Xtream source is stored only after the server accepts the login. SourceException
        // passes through unchanged and every other error is wrapped with the server message.
        if (kind == "xtream" && account == null) {
            if (username == null || password == null) {
                throw SourceException("Enter the username and password.")
            }
            account = try {
                Account.parse(XtreamClient(url, username, password, ua).getObject(null))
            } catch (e: SourceException) {
                throw e
            } catch (e: Exception) {
                throw SourceException("Could not reach the server: ${e.message}")
            }
            if (!account.auth) throw SourceException("Login failed: check the username and password.")
        }
        // A source that did not end up as Xtream is probed by testM3u before anything is written.
        if (kind == "") testM3u(url, ua)

        // The name falls back to the host for URLs, then to the file name without its extension (a
        // local "/storage/list.m3u" gives "list"), and finally to "Playlist" when neither yields
        // anything.
        val cleanUrl = if (kind == "xtream") XtreamClient.normalizeBase(url) else url
        val derived = input.s("name") ?: when {
            isUrl(cleanUrl) -> Uri.parse(cleanUrl).host
            else -> File(cleanUrl).nameWithoutExtension
        } ?: "Playlist"

        // The same atomic take-and-insert as in addFromCloud. COALESCE makes the first source get
        // sort 1 in an empty table.
        val (newId, reclaimed) = db.write {
            execSQL("BEGIN IMMEDIATE")
            try {
                // The username is part of the fingerprint only for Xtream, matching what is stored
                // in the row; for playlists the URL alone identifies the account.
                val id = takeSignedOut(accountKey(kind, cleanUrl, if (kind == "xtream") username else null))
                val newId = long(
                    "INSERT INTO sources (name, kind, url, username, password, epg_url, epg_shift, " +
                        "user_agent, output, created_at, sort, status, account, id) VALUES " +
                        "(?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, (SELECT COALESCE(MAX(sort), 0) + 1 FROM sources), 'pending', ?11, ?12) " +
                        "RETURNING id",
                    derived, kind, cleanUrl,
                    if (kind == "xtream") username else null,
                    if (kind == "xtream") password else null,
                    input.s(""), input.optInt("epgShift", 0), userAgent,
                    if (input.optString("output") != "") "" else "",
                    now(), account?.toJson()?.toString(), id,
                )!!
                val result = newId to (id != null)
                execSQL("COMMIT")
                result
            } catch (e: Throwable) {
                try { execSQL("ROLLBACK") } catch (e2: Throwable) {}
                throw e
            }
        }
        // A reclaimed source owns the ID again and must be allowed to run again.
        if (reclaimed) deleted.remove(newId)
        Log.i(
            TAG,
            if (reclaimed) "Signed in again to $kind source #$newId: its favourites and settings are back"
            else "Added $kind source #$newId"
        )
        // This runs after the insert has committed, so the active setting can point at the new
        // row.
        showAdded(newId)
        // Every new source gets a full playlist and guide refresh, whether its id is fresh or
        // reclaimed.
        enqueue(newId, playlist = true, epg = true)
        return newId
    }

    /**
     * connect() finds the portal endpoint and logs in before anything is stored. Only timeouts and
     * other IO errors are turned into messages; a SourceException from the portal passes through
     * as is.
     */
    private fun addStalker(input: JSONObject): Long {
        val url = input.s("url") ?: throw SourceException("Enter the portal address.")
        // The MAC may arrive as "mac" or as "username".
        val mac = StalkerClient.normalizeMac(input.s("mac") ?: input.s("username"))
        val userAgent = input.s("userAgent")
        val (client, account) = try {
            StalkerClient.connect(url, mac, userAgent)
        } catch (e: SocketTimeoutException) {
            throw SourceException("The portal did not answer in time.")
        } catch (e: IOException) {
            throw SourceException("Could not reach the portal: ${e.message}")
        }
        // The name falls back to the host of the endpoint that was found, not of the typed
        // address.
        val derived = input.s("name") ?: Uri.parse(client.endpoint).host ?: "Portal"
        val (id, reclaimed) = db.write {
            execSQL("BEGIN IMMEDIATE")
            try {
                // The fingerprint uses the endpoint connect() found and the normalised MAC, which
                // are also what is stored. A later delete therefore computes the same key.
                val id = takeSignedOut(accountKey("stalker", client.endpoint, mac))
                val newId = long(
                    "INSERT INTO sources (name, kind, url, username, password, epg_url, epg_shift, " +
                        "user_agent, output, created_at, sort, status, account, id) VALUES " +
                        "(?1, 'stalker', ?2, ?3, NULL, ?4, ?5, ?6, 'ts', ?7, " +
                        "(SELECT COALESCE(MAX(sort), 0) + 1 FROM sources), 'pending', ?8, ?9) " +
                        "RETURNING id",
                    derived, client.endpoint, mac,
                    input.s(""), input.optInt("epgShift", 0), userAgent,
                    now(), account.toJson().toString(), id,
                )!!
                val result = newId to (id != null)
                execSQL("COMMIT")
                result
            } catch (e: Throwable) {
                try { execSQL("ROLLBACK") } catch (e2: Throwable) {}
                throw e
            }
        }
        // A reclaimed source owns the ID again and must be allowed to run again.
        if (reclaimed) deleted.remove(id)
        // Keep the session just established instead of logging in a second time.
        stalkers[id] = client
        Log.i(
            TAG,
            if (reclaimed) "Signed in again to stalker source #$id: its favourites and settings are back"
            else "Added stalker source #$id"
        )
        showAdded(id)
        enqueue(id, playlist = true, epg = true)
        return id
    }

    /**
     * For a local path this only checks that the file exists. For a URL it opens the connection
     * with a 30-second timeout and looks at the first chunk for playlist markers such as #EXTINF.
     * The connection is always closed, whether the check passes or fails.
     */
    private fun testM3u(url: String, userAgent: String) {
        if (!isUrl(url)) {
            if (!File(url).exists()) throw SourceException("The playlist file was not found.")
            return
        }
        val c = try {
            Http.open(url, userAgent, 30000)
        } catch (e: Exception) {
            throw SourceException("Could not download the playlist: ${e.message}")
        }
        try {
            Http.check(c, "playlist")
            val buffer = ByteArray(8192)
            // A single read can return fewer bytes than the 8192-byte buffer, so only what arrived
            // first is checked. A read of -1 or 0 leaves head empty, and the source is rejected.
            val n = Http.body(c).read(buffer)
            val head = if (n > 0) String(buffer, 0, n, Charsets.UTF_8) else ""
            if (!head.contains("", true) && !head.contains("#EXTINF", true)) {
                throw SourceException("That address did not return an M3U playlist.")
            }
        } finally { c.disconnect() }
    }

    /**
     * Edits a source without a new sign-in and always queues a full refresh afterwards. Any error
     * in the new values shows up as the refresh's error status, not as an exception here.
     */
    fun update(id: Long, input: JSONObject) {
        val s = get(id) ?: throw NoSuchElementException("Playlist not found.")
        // A new Xtream address is normalised the same way as in add(), so that the stored url
        // stays in one form.
        val url = input.s("url")?.let { if (s.kind == "xtream") XtreamClient.normalizeBase(it) else it } ?: s.url
        var username = input.s("username") ?: s.username
        // For a portal the MAC can come from "mac" or "username" and is normalised. The cached
        // client is dropped so the refresh logs in with the new values.
        if (s.kind == "stalker") {
            // A new portal address is checked before anything is saved.
            if (url != s.url) StalkerClient.candidateEndpoints(url)
            username = (input.s("mac") ?: input.s("username"))?.let { StalkerClient.normalizeMac(it) } ?: s.username
            stalkers.remove(id)
        }
        db.write {
            val name = input.s("name") ?: s.name
            // An empty or missing password keeps the stored one, so this path cannot clear a
            // password.
            val password = input.optString("password").takeIf { it.isNotEmpty() } ?: s.password
            val epgUrl = if (input.has("")) input.s("") else s.epgUrl
            // has() tells an absent key from a present one. A present key replaces the stored
            // value even with an empty one, while an absent key keeps it.
            val epgShift = if (input.has("epgShift")) input.optInt("epgShift") else s.epgShift
            val userAgent = if (input.has("userAgent")) input.s("userAgent") else s.userAgent
            val output = input.optString("output").takeIf { it == "" || it == "" } ?: s.output
            // optBoolean() gives false for a value that is not a boolean, so a present but
            // malformed "enabled" disables the source.
            val enabled = if (input.has("enabled")) input.optBoolean("enabled") else s.enabled
            exec(
                "UPDATE sources SET name = ?1, url = ?2, username = ?3, password = ?4, " +
                    "epg_url = ?5, epg_shift = ?6, user_agent = ?7, output = ?8, enabled = ?9 WHERE id = ?10",
                name, url, username, password, epgUrl, epgShift,
                userAgent, output, enabled, id,
            )
        }
        onCatalogChanged?.invoke()
        enqueue(id, playlist = true, epg = true)
    }

    /**
     * null clears the choice. Otherwise the id must belong to an enabled source, or
     * NoSuchElementException is thrown before anything is written. The upsert keeps a single
     * activePlaylist row.
     */
    fun setActive(id: Long?) {
        db.write {
            if (id == null) exec("DELETE FROM settings WHERE key = '$ACTIVE_KEY'")
            else {
                val ok = long("SELECT COUNT(*) FROM sources WHERE id = ?1 AND enabled = 1", id) ?: 0L
                if (ok == 0L) throw NoSuchElementException("Playlist not found.")
                exec(
                    "INSERT INTO settings (key, value) VALUES ('$ACTIVE_KEY', ?1) " +
                        "ON CONFLICT(key) DO UPDATE SET value = excluded.value", id.toString()
                )
            }
        }
        onCatalogChanged?.invoke()
        publishSources()
    }

    /** When a source is already active, the newly added one takes its place. */
    private fun showAdded(id: Long) {
        if (db.write {
                val has = (long("SELECT COUNT(*) FROM settings WHERE key = '$ACTIVE_KEY'") ?: 0L) > 0L
                if (has) exec(
                    "UPDATE settings SET value = ?1 WHERE key = '$ACTIVE_KEY'", id.toString()
                )
                has
            }) onCatalogChanged?.invoke()
    }

    /**
     * @param forgetPin whether to clear the parental-control PIN when this was the last source.
     */
    fun delete(id: Long, forgetPin: Boolean = true) {
        // The order matters. Marking the id first makes a running refresh stop at its next check.
        // The record is read before purge() so its URL and user can still be fingerprinted, and
        // the fingerprint is saved after the rows are gone.
        deleted.add(id)
        val s = get(id)
        purge(id)
        if (s != null) rememberSignedOut(s)
        stalkers.remove(id)
        guideRetryAt.remove(id)
        // The PIN is cleared only when no sources remain at all, and only if the caller asks for
        // it.
        if (forgetPin && list().isEmpty()) settings.forgetPin()
        onCatalogChanged?.invoke()
        publishSources()
    }

    /**
     * Deletes the catalog of a source: episodes, channels, movies, series, cached info, the row
     * itself and its guide cache. Categories, hidden categories, favourites, history and reminders
     * are kept so a re-added account can reclaim them; forgetRows() removes them later.
     */
    private fun purge(id: Long) {
        db.write {
            execSQL("BEGIN IMMEDIATE")
            try {
                exec("DELETE FROM episodes WHERE series_id IN (SELECT id FROM series WHERE source_id = ?1)", id)
                listOf("channels", "movies", "series", "info_cache").forEach {
                    exec("DELETE FROM $it WHERE source_id = ?1", id)
                }
                exec("DELETE FROM sources WHERE id = ?1", id)
                // The active choice is cleared only when it points at this id, never when another
                // source is active.
                exec("DELETE FROM settings WHERE key = '$ACTIVE_KEY' AND CAST(value AS INTEGER) = ?1", id)
                // Programmes are keyed by the guide's channel id, so drop those no remaining
                // channel points to.
                exec(
                    "DELETE FROM programs WHERE epg_channel NOT IN " +
                        "(SELECT e.id FROM epg_channels e JOIN channels ch ON ch.epg_key = e.epg_key)"
                )
                // The catch-up guide cache of this source.
                exec("DELETE FROM settings WHERE key = ?1", CatchupGuide.key(id))
                execSQL("COMMIT")
            } catch (e: Throwable) {
                try { execSQL("ROLLBACK") } catch (e2: Throwable) {}
                throw e
            }
        }
        // Cached files of a source are named after its id.
        cacheDir.listFiles()?.filter { it.name.startsWith("$id-") }?.forEach { it.delete() }
    }

    // --- Account fingerprint -----------------------------------------------------------------

    /** A deleted source's account fingerprint, the ID it had and when it was deleted. */
    private class SignedOut(val key: String, val id: Long, val at: Long)

    /** How many signed-out accounts are remembered. */
    private val signedOutKept = 10

    /**
     * The fingerprint a source is registered under: kind, endpoint and user, hashed.
     * Except for one kind, the endpoint is canonicalised to host, port and path, so a
     * different case or an explicit default port reads as the same account.
     */
    fun accountKey(kind: String, url: String, user: String?): String {
        var endpoint = url.trim()
        if (kind != "") {
            val u = runCatching { URI(endpoint) }.getOrNull()?.takeIf { it.host != null }
            if (u != null) {
                val port = if (u.port > 0) u.port else if (u.scheme.equals("https", true)) 443 else 80
                endpoint = "${u.host}:$port${u.path.orEmpty().trimEnd(*charArrayOf())}".lowercase()
            }
        }
        // Stalker MACs are upper-cased so a different letter case still matches. Other users are
        // only trimmed, and a null user counts as empty.
        val userPart = if (kind == "stalker") user.orEmpty().uppercase() else user?.trim() ?: ""
        // The kind, endpoint and user are joined with newlines under a fixed prefix and hashed
        // with SHA-256. The digest bytes are then joined into the returned string, so no
        // credential appears in the stored list.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("cydatro-account-v1\n$kind\n$endpoint\n$userPart".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "".format(it) }
    }

    /**
     * The list lives as a JSON array under the settings key 'signedOut'. A missing or unparsable
     * value gives an empty list, and entries without a key are skipped. The order is oldest first.
     */
    private fun readSignedOut(c: SQLiteConnection): MutableList<SignedOut> {
        val raw = c.text("SELECT value FROM settings WHERE key = 'signedOut'")
        val arr = raw?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return mutableListOf()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val k = o.s("key") ?: continue
                add(SignedOut(k, o.optLong(""), o.optLong("")))
            }
        }.toMutableList()
    }

    /**
     * Overwrites the whole list with one upsert; callers run it inside their own IMMEDIATE
     * transaction.
     */
    private fun SQLiteConnection.writeSignedOut(list: List<SignedOut>) {
        val arr = JSONArray()
        for (s in list) arr.put(JSONObject().put("key", s.key).put("", s.id).put("", s.at))
        exec(
            "INSERT INTO settings (key, value) VALUES ('signedOut', ?1) ON CONFLICT(key) DO UPDATE SET value = excluded.value",
            arr.toString(),
        )
    }

    /**
     * Remember the account of a deleted source. Read and write happen in one IMMEDIATE
     * transaction, so concurrent adds and deletes cannot overwrite each other.
     */
    private fun rememberSignedOut(s: SourceRecord) {
        // The username is part of the key only for xtream and stalker, matching how add(),
        // addStalker() and addFromCloud() compute it.
        val key = accountKey(s.kind, s.url, s.username.takeIf { s.kind == "xtream" || s.kind == "stalker" })
        db.write {
            execSQL("BEGIN IMMEDIATE")
            try {
                val list = readSignedOut(this)
                // Older entries of the same account under another id, and entries pushed
                // out of the list, lose their remaining rows.
                val sameAccount = list
                    .filter { it.key == key && it.id != s.id }.map { it.id }.toMutableList()
                // Any older entry for this account or for this id is replaced, and the new one is
                // appended, so the list holds each account once, newest last.
                list.removeAll { it.key == key || it.id == s.id }
                list.add(SignedOut(key, s.id, now()))
                // With the list full, the oldest entries are dropped from the front. For example,
                // 10 kept entries plus the new one make 11, so one removeAt(0) runs and that id's
                // kept rows are forgotten.
                while (list.size > signedOutKept) {
                    sameAccount += list.removeAt(0).id
                }
                writeSignedOut(list)
                // forgetRows() checks again that no live source uses each id, so a reclaimed id
                // never loses its rows here.
                sameAccount.forEach { forgetRows(it) }
                execSQL("COMMIT")
            } catch (e: Throwable) {
                try { execSQL("ROLLBACK") } catch (e2: Throwable) {}
                throw e
            }
        }
    }

    /**
     * Removes the remembered entry of this account. Returns its id when no source uses
     * that id, so the new source can take it over.
     */
    private fun SQLiteConnection.takeSignedOut(key: String): Long? {
        // The entry is removed even when its id is in use by another source. The caller then gets
        // null and inserts under a fresh id, and the old id's rows stay with the source that has
        // it.
        val list = readSignedOut(this)
        val entry = list.firstOrNull { it.key == key } ?: return null
        list.remove(entry)
        writeSignedOut(list)
        return if ((long("SELECT COUNT(*) FROM sources WHERE id = ?1", entry.id) ?: 0L) == 0L) entry.id else null
    }

    /** Drops the per-source rows of an id that no source uses. Runs inside the caller's transaction. */
    private fun SQLiteConnection.forgetRows(id: Long) {
        // Runs only for ids with no source row, so the favourites and history of a live source are
        // never touched.
        if ((long("SELECT COUNT(*) FROM sources WHERE id = ?1", id) ?: 0L) == 0L) {
            listOf("categories", "hidden_categories", "favorites", "history", "reminders").forEach {
                exec("DELETE FROM $it WHERE source_id = ?1", id)
            }
        }
    }

    /** Stops a refresh of a source that was deleted meanwhile. */
    private fun stillThere(id: Long) {
        // Throws the private PlaylistDeleted marker, which run() catches apart from real errors,
        // so a deleted source gets no error status.
        if (id in deleted) throw PlaylistDeleted()
    }

    /**
     * A source already waiting is not queued twice, and the waiting request keeps its own flags.
     * For example, a waiting guide-only refresh does not become a playlist refresh when a second
     * request arrives.
     */
    fun enqueue(id: Long, playlist: Boolean, epg: Boolean) {
        synchronized(pending) { if (!pending.add(id)) return }
        worker.execute { run(id, playlist, epg) }
    }

    /**
     * For each enabled source that is not refreshing right now, this decides from the settings
     * whether the playlist and the guide are due. For example, with playlistRefreshHours 24, a
     * playlist refreshed 25 hours ago is due. A due playlist also refreshes the guide.
     */
    fun enqueueStale() {
        val s = settings.current
        for (src in list()) {
            if (!src.enabled || runningId == src.id) continue
            // An error left by a failed guide does not make the playlist due.
            val guideRetry = src.status == "error" &&
                src.statusMessage?.startsWith(guideFailed) == true
            // An error status makes the playlist due on every 30-minute tick, unless the error
            // came from the guide.
            val playlistDue = src.refreshedAt == null ||
                now() - src.refreshedAt > s.playlistRefreshHours * 3600L ||
                (src.status == "error" && !guideRetry)
            val epgDue = src.epgRefreshedAt == null ||
                now() - src.epgRefreshedAt > s.epgRefreshHours * 3600L
            // A failed guide waits for its retry time.
            if (epgDue && !playlistDue && (guideRetryAt[src.id] ?: 0L) > now()) {
                continue
            }
            if (playlistDue || epgDue) enqueue(src.id, playlistDue, epgDue || playlistDue)
        }
    }

    /**
     * Refreshes on the worker thread. The order is: playlist, then the guide, then for portals the
     * VOD module. Each step is followed by a deletion check, and the status ends as cleared or
     * "error".
     */
    private fun run(id: Long, playlist: Boolean, epg: Boolean) {
        // Removed before the work starts, so a request made during this run queues another run
        // instead of being dropped.
        synchronized(pending) { pending.remove(id) }
        // A source deleted or disabled between enqueue and now is skipped without touching its
        // status.
        var source = get(id) ?: return
        if (!source.enabled) return
        runningId = id
        val started = System.currentTimeMillis()
        try {
        try {
            setStatus(id, "loading", null)
            if (playlist) {
                when (source.kind) {
                    "xtream" -> refreshXtream(source)
                    "stalker" -> refreshStalkerLive(source)
                    else -> refreshM3u(source)
                }
                stillThere(id)
                db.write { exec("UPDATE sources SET refreshed_at = ?1 WHERE id = ?2", now(), id) }
                onCatalogChanged?.invoke()
            }
            // The record is read again after the playlist step, because refreshStalkerLive() may
            // rewrite the url and refreshM3u() stores the guide URLs named in the playlist header.
            if (epg) { stillThere(id); source = get(id) ?: source; refreshEpg(source) }
            // The portal's VOD module is loaded after its live channels and guide.
            if (playlist && source.kind == "stalker") {
                stillThere(id); refreshStalkerVod(get(id) ?: source)
            }
            stillThere(id)
            // A successful guide clears any pending retry delay, so the next tick follows the
            // normal schedule again.
            if (epg) guideRetryAt.remove(id)
            setStatus(id, "", null)
            Log.i(TAG, "Refreshed source #$id" + "" + (System.currentTimeMillis() - started) / 1000 + "")
        } catch (e: PlaylistDeleted) {
            Log.i(TAG, "Refresh of source #$id stopped: the playlist was deleted.")
        } catch (e: Exception) {
            // The message becomes the source's status_message. SourceException text is shown as
            // is, and other errors get a short prefix naming their kind.
            val message = when (e) {
                is SourceException -> e.message
                is SocketTimeoutException -> "The server took too long to answer."
                is IOException -> "Network error: ${e.message}"
                else -> "Unexpected error: ${e.message}"
            }
            Log.w(TAG, "Refresh of source #$id failed: $message", e)
            // Guide failures carry the guideFailed prefix, so they wait two hours before
            // enqueueStale() retries them, instead of retrying on every 30-minute tick.
            if (message?.startsWith(guideFailed) == true) {
                guideRetryAt[id] = now() + 2 * 3600
            }
            setStatus(id, "error", message)
        }
        } finally {
            // Always runs. It resets runningId, purges rows committed after a concurrent delete,
            // publishes an idle state with the queue size, and notifies listeners once more.
            runningId = 0
            // delete() may have run while this refresh was writing: rows committed after
            // its purge are removed here, once the run has finished.
            runCatching { if (get(id) == null) purge(id) }
                .onFailure { Log.w(TAG, "Cleaning up after deleted source #$id failed", it) }
            // The size is read under the lock so the count stays consistent with enqueue() calls
            // on other threads.
            val size = synchronized(pending) { pending.size }
            state = RefreshState(queued = size)
            hub.publish("refresh", state.toJson().toString())
            onCatalogChanged?.invoke()
        }
    }

    /** True when this table already holds rows of the source. */
    private fun hasRows(table: String, sourceId: Long): Boolean =
        db.read { query("SELECT 1 FROM $table WHERE source_id = ?1 LIMIT 1", sourceId) { true } }
            .isNotEmpty()

    /** Keeps the stored category names when the provider sent none. */
    private fun keepNamesIfEmpty(
        cats: List<Pair<String, String>>,
        sourceId: Long,
        kind: String,
    ): List<Pair<String, String>> {
        // A provider that sends no categories keeps the stored names. The synthetic '__none'
        // category of writeItems() is left out, because writeItems() recreates it when items need
        // it.
        if (cats.isNotEmpty()) return cats
        return db.read {
            query(
                "SELECT ext_id, name FROM categories WHERE source_id = ?1 AND kind = ?2 " +
                    "AND ext_id <> '__none' ORDER BY sort",
                sourceId, kind,
            ) { getText(0) to getText(1) }
        }
    }

    /**
     * Publishes a running state on the "refresh" channel; every call replaces `state` as a whole.
     */
    private fun progress(s: SourceRecord, phase: String, message: String) {
        val size = synchronized(pending) { pending.size }
        state = RefreshState(true, s.id, s.name, phase, message, size)
        hub.publish("refresh", state.toJson().toString())
    }

    /**
     * Every status change also pushes the full source list to the UI.
     */
    private fun setStatus(id: Long, status: String, message: String?) {
        db.write { exec("UPDATE sources SET status = ?1, status_message = ?2 WHERE id = ?3", status, message, id) }
        publishSources()
    }

    /**
     * Signs in, then loads live channels, movies and series, each saved by writeItems(). A live
     * failure fails the whole refresh. Movie and series failures are only logged, and those kinds
     * keep their stored rows.
     */
    private fun refreshXtream(s: SourceRecord) {
        val xtream = client(s)
        progress(s, "account", "Signing in…")
        val account = Account.parse(xtream.getObject(null))
        // The account is stored before the checks below, so the UI can show a rejected or expired
        // account.
        db.write { exec("UPDATE sources SET account = ?1 WHERE id = ?2", account.toJson().toString(), s.id) }
        if (!account.auth) throw SourceException("Login failed: check the username and password.")
        val status = account.status
        // Any status other than "Active" (ignoring case) stops the refresh, for example "Expired"
        // gives "…reports this account as expired."
        if (status != null && !status.equals("Active", true)) {
            throw SourceException("The provider reports this account as ${status.lowercase()}.")
        }
        // One generation is shared by all kinds of this refresh; writeItems() deletes rows of a
        // kind whose gen differs.
        val gen = System.currentTimeMillis()
        val counts = HashMap<String, Int>()

        progress(s, "live", "Loading live TV…")
        val liveCats = categories(xtream, "get_live_categories")
        val live = ArrayList<Item>()
        xtream.forEach("get_live_streams") { m ->
            val extId = m.s("stream_id") ?: return@forEach
            val name = m.s("name") ?: return@forEach
            // Catch-up needs tv_archive equal to 1. The days default to 1 and are at least 1: a
            // duration of "0" or a missing one gives 1, and "7" gives 7.
            val catchup = m.l("tv_archive") == 1L
            live += Item(
                extId = extId, category = m["category_id"]?.trim(), num = m.l("num")?.toInt(),
                name = name, image = m.s("stream_icon"), epgKey = m.s("epg_channel_id")?.lowercase(),
                url = null, catchup = if (catchup) "" else null,
                catchupDays = if (catchup) maxOf(1, (m.l("tv_archive_duration") ?: 1L).toInt()) else 0,
                adult = m.l("is_adult") == 1L,
            )
            // Progress is sent every 5000 channels, which keeps the event traffic low for large
            // lists.
            if (live.size % 5000 == 0) progress(s, "live", "Loading live TV… ${"".format(live.size)} channels")
        }
        // An empty channel list must not erase the channels already stored; the refresh
        // fails and is tried again.
        if (live.isEmpty() && hasRows("channels", s.id)) throw SourceException(
            "The provider sent an empty channel list, so your channels were kept. It will be tried again."
        )
        // An empty category list from the provider falls back to the stored names, so the channels
        // keep their grouping.
        writeItems(s.id, "live", keepNamesIfEmpty(liveCats, s.id, "live"), live, gen)
        counts["live"] = live.size
        onCatalogChanged?.invoke()

        // The live write above is a transaction of its own; a delete may have landed meanwhile.
        stillThere(s.id)
        // VOD is isolated in its own try: a broken movie or series response must not
        // discard live TV that already loaded.
        try {
            progress(s, "movies", "Loading movies…")
            val movieCats = categories(xtream, "get_vod_categories")
            val movies = ArrayList<Item>()
            xtream.forEach("get_vod_streams") { m ->
                val extId = m.s("stream_id") ?: return@forEach
                // Movies without a name fall back to the title; rows with neither are skipped.
                val name = m.s("name") ?: m.s("title") ?: return@forEach
                movies += Item(
                    extId = extId, category = m["category_id"]?.trim(), name = name,
                    rating = rating(m), year = year(m, name, "year", "release_date", "releasedate"),
                    adult = m.l("is_adult") == 1L,
                    image = m.s("stream_icon") ?: m.s("cover"),
                    added = m.l("added"), container = m.s("container_extension"),
                )
                if (movies.size % 10000 == 0) progress(s, "movies", "Loading movies… ${"".format(movies.size)}")
            }
            // An empty list with stored rows keeps those rows and their count.
            if (movies.isEmpty() && hasRows("movies", s.id))
                Log.w(TAG, "Movies for source #${s.id}: the provider sent an empty list; the stored movies were kept.")
            else {
                writeItems(s.id, "movie", keepNamesIfEmpty(movieCats, s.id, "movie"), movies, gen)
                counts["movies"] = movies.size
            }
        } catch (e: Exception) {
            Log.w(TAG, "Movies for source #${s.id} failed: ${e.message}")
        }

        stillThere(s.id)
        try {
            progress(s, "series", "Loading series…")
            val seriesCats = categories(xtream, "get_series_categories")
            val series = ArrayList<Item>()
            xtream.forEach("get_series") { m ->
                val extId = m.s("series_id") ?: return@forEach
                val name = m.s("name") ?: m.s("title") ?: return@forEach
                series += Item(
                    extId = extId, category = m["category_id"]?.trim(), name = name,
                    image = m.s("cover"), plot = m.s("plot"), genre = m.s("genre"),
                    rating = rating(m),
                    year = year(m, name, "year", "releaseDate", "release_date"),
                    added = m.l("last_modified"),
                    adult = m.l("is_adult") == 1L,
                )
            }
            // An empty series list keeps stored series the same way; no count is saved for them
            // then.
            if (series.isEmpty() && hasRows("series", s.id))
                Log.w(TAG, "Series for source #${s.id}: the provider sent an empty list; the stored series were kept.")
            else {
                writeItems(s.id, "series", keepNamesIfEmpty(seriesCats, s.id, "series"), series, gen)
                counts["series"] = series.size
            }
        } catch (e: Exception) {
            Log.w(TAG, "Series for source #${s.id} failed: ${e.message}")
        }
        saveCounts(s.id, counts)
    }

    /**
     * Entries with a missing or blank id are skipped, and a missing name becomes "Unnamed".
     */
    private fun categories(xtream: XtreamClient, action: String): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        xtream.forEach(action) { m ->
            // Category ids are trimmed here and on the streams alike.
            val id = m["category_id"]?.trim()
            if (!id.isNullOrEmpty()) out += id to (m.s("category_name") ?: "Unnamed")
        }
        return out
    }

    // The first year field after 1900 wins, otherwise the year found in the name.
    private fun year(m: Map<String, String?>, name: String, vararg fields: String): Int? {
        // Each field is cut to its first four characters, so "2019-05-01" gives 2019. Values of
        // 1900 or less, or ones that do not parse, fall through to the next field and then to the
        // name.
        for (f in fields) {
            val y = m.s(f)?.take(4)?.toIntOrNull() ?: continue
            if (y > 1900) return y
        }
        return yearInName.find(name)?.groupValues?.get(1)?.toIntOrNull()
    }

    // Values outside 0..10 are dropped; the rest is rounded to one decimal.
    private fun rating(m: Map<String, String?>): Double? {
        // A positive rating is used as is. Otherwise a second field is used, doubled. For example
        // 7.46 becomes 74.6, Math.round gives 75, and the result is 7.5. Zero, negatives and
        // values over 10 give null.
        val r = m.d("rating")?.takeIf { it > 0 }
            ?: m.d("")?.times(2)
        return r?.takeIf { it > 0 && it <= 10 }?.let { Math.round(it * 10) / 10.0 }
    }

    /** Signs in to the portal and loads its live channels. */
    private fun refreshStalkerLive(src: SourceRecord) {
        // A stored url that is already a portal endpoint reuses or refreshes the cached session.
        // Otherwise connect() finds the endpoint, which is written back as the url and cached, so
        // the next run takes the first branch.
        var s = src
        progress(s, "account", "Signing in…")
        val account: Account
        val portal: StalkerClient
        if (StalkerClient.isEndpoint(s.url)) {
            portal = stalker(s)
            account = portal.login()
        } else {
            val (client, a) = StalkerClient.connect(s.url, s.username.orEmpty(), s.userAgent)
            account = a
            db.write { exec("UPDATE sources SET url = ?1 WHERE id = ?2", client.endpoint, s.id) }
            stalkers[s.id] = client
            s = get(s.id) ?: s
            portal = client
        }
        db.write { exec("UPDATE sources SET account = ?1 WHERE id = ?2", account.toJson().toString(), s.id) }

        val gen = System.currentTimeMillis()
        progress(s, "live", "Loading live TV…")
        val (cats, adultCats) = stalkerCategories(portal, "type=itv&action=get_genres")
        // A custom guide URL means the portal's own guide is not used for these channels.
        val customGuide = clean(s.epgUrl) != null

        val items = ArrayList<Item>()
        val seenIds = HashSet<String>()
        // Duplicate channel ids keep the first occurrence; later ones are dropped.
        val offer: (JSONObject) -> Unit = { el ->
            stalkerChannel(el, portal, s.id, customGuide, adultCats)?.let {
                if (seenIds.add(it.extId)) items += it
            }
            if (items.size % 5000 == 0 && items.isNotEmpty())
                progress(s, "live", "Loading live TV… ${"".format(items.size)} channels")
        }
        // One bulk call where the portal has it, the paged list otherwise.
        try {
            // The bulk call is tried first. When it fails, or succeeds but yields no channels, the
            // paged list is read instead.
            portal.streamList("type=itv&action=get_all_channels&JsHttpRequest=1-xml", offer)
        } catch (e: SourceException) {
            Log.w(TAG, "get_all_channels for source #${s.id} failed (${e.message}); paging instead")
        }
        if (items.isEmpty()) portal.pages("type=itv&action=get_ordered_list&genre=*&fav=0&sortby=number&hd=0", offer)
        // No channels from either call fails the refresh before writeItems() runs, so stored
        // channels stay.
        if (items.isEmpty()) throw SourceException("The portal sent no channels for this MAC address.")
        // Channels without a number get their position in the list.
        for ((i, item) in items.withIndex()) if (item.num == null) item.num = i + 1
        writeItems(s.id, "live", cats, items, gen)
        // The upsert in writeItems() keeps the old epg_key when the new one is null. Without this
        // UPDATE, keys made up in earlier runs would survive the switch to a custom guide.
        if (customGuide) {
            // With a custom guide, the keys made up for the portal's guide are dropped.
            db.write {
                exec(
                    "UPDATE channels SET epg_key = NULL WHERE source_id = ?1 AND epg_key LIKE 'stalker.%'",
                    s.id,
                )
            }
        }
        // Only the live count is merged here; movie and series counts come from
        // refreshStalkerVod().
        saveCounts(s.id, mapOf("live" to items.size))
        onCatalogChanged?.invoke()
    }

    /** The portal's categories as (id, name) and the ids of the ones flagged censored. */
    private fun stalkerCategories(portal: StalkerClient, query: String): Pair<List<Pair<String, String>>, Set<String>> {
        // A response that is not an array gives empty results, so the caller goes on with no
        // categories.
        val cats = ArrayList<Pair<String, String>>()
        val adult = HashSet<String>()
        val arr = portal.call("$query&JsHttpRequest=1-xml") as? JSONArray ?: return cats to adult
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            val genre = m.s("") ?: continue
            // The virtual "all" entry the portal adds to the list.
            if (genre == "*") continue
            cats += genre to (m.s("title") ?: m.s("name") ?: "Unnamed")
            if (m.l("censored") == 1L) adult += genre
        }
        return cats to adult
    }

    private fun stalkerChannel(
        m: JSONObject, portal: StalkerClient, sourceId: Long, customGuide: Boolean, adult: Set<String>,
    ): Item? {
        // A channel without an id, name or stream address gives null and is skipped by the caller.
        val extId = m.s("") ?: return null
        val name = m.s("name") ?: return null
        // The address is either given directly or as the first entry of a list that has one.
        val cmd = m.s("cmd") ?: m.optJSONArray("")?.let { arr ->
            (0 until arr.length()).firstNotNullOfOrNull { arr.optJSONObject(it)?.s("url") }
        }
        val category = m.s("tv_genre_id")
        // Zero or negative numbers count as missing, so run order fills them in.
        val num = m.l("number")?.takeIf { it > 0 }?.toInt()
        val image = portal.logoUrl(m.s("logo"))
        // Channels without a key of their own get a portal key, unless a custom guide is set.
        val key = m.s("")?.lowercase()
            ?: if (customGuide) null else "stalker.$sourceId.$extId"
        // The censored flag may come on the channel itself or on its category.
        val isAdult = m.l("censored") == 1L || category != null && category in adult
        return cmd?.let {
            Item(extId, category, num, name, image, key, it, adult = isAdult)
        }
    }

    /**
     * Builds a movie or series item, prefixing its id with idPrefix. Entries without an id or any
     * name give null.
     */
    private fun stalkerVod(
        m: JSONObject, portal: StalkerClient, category: String?, idPrefix: String, adult: Boolean,
    ): Item? {
        val extId = m.s("") ?: return null
        val name = m.s("name") ?: m.s("o_name") ?: return null
        // The first rating within 0..10 is used.
        val rating = listOf("rating_imdb", "rating_kinopoisk", "rating").firstNotNullOfOrNull {
            m.d(it)?.takeIf { v -> v > 0 && v <= 10 }
        }
        // The screenshot is preferred as the image, with a second field as the fallback.
        return Item(
            extId = "$idPrefix$extId", category = category, name = name,
            image = portal.imageUrl(m.s("screenshot_uri")) ?: portal.imageUrl(m.s("")),
            url = m.s("cmd"),
            rating = rating?.let { Math.round(it * 10) / 10.0 },
            year = m.s("year")?.take(4)?.toIntOrNull()?.takeIf { it > 1900 }
                ?: yearInName.find(name)?.groupValues?.get(1)?.toIntOrNull(),
            added = StalkerClient.parseDate(m.s("added")),
            plot = m.s("description"), genre = m.s("genres_str"),
            adult = adult,
        )
    }

    /** The static info shape stored for a portal item — the record the detail dialog renders. */
    private fun stalkerInfo(m: JSONObject, item: Item, series: Boolean) = JSONObject()
        .put(
            "info",
            JSONObject()
                .putOpt("plot", item.plot)
                .putOpt("cast", m.s("actors"))
                .putOpt("director", m.s("director"))
                .putOpt("genre", item.genre)
                .putOpt(if (series) "releaseDate" else "releasedate", m.s("year"))
                .putOpt(if (series) "cover" else "movie_image", item.image)
                // Movies only: the portal's runtime in minutes.
                .apply {
                    // For example, a time of 95 minutes becomes 5700 seconds; zero or missing adds
                    // nothing.
                    if (!series) m.l("time")?.takeIf { it > 0 }?.let { put("duration_secs", it * 60) }
                },
        ).toString()

    /**
     * The portal's VOD module: movies, and series from both the movie list and the
     * series module. A failure in one half does not discard the other.
     */
    private fun refreshStalkerVod(src: SourceRecord) {
        // Reads movies category by category, routing entries flagged as series into seriesRows. It
        // then adds the series module and saves both halves separately. A movie failure keeps any
        // series already collected from the movie list.
        val portal = stalker(src)
        val gen = System.currentTimeMillis()
        val counts = HashMap<String, Int>()

        // Series the movie list contains, with their categories and info.
        val seriesCats = ArrayList<Pair<String, String>>()
        val seriesRows = LinkedHashMap<String, Item>()
        val seriesInfo = ArrayList<Pair<String, String>>()

        try {
            progress(src, "movies", "Loading movies…")
            val (movieCats, movieAdult) = stalkerCategories(portal, "type=vod&action=get_categories")
            val movies = LinkedHashMap<String, Item>()
            val movieInfo = ArrayList<Pair<String, String>>()
            for ((genre, catName) in movieCats) {
                portal.pages("type=vod&action=get_ordered_list&category=${Http.esc(genre)}&genre=*&sortby=added&fav=0&hd=0&not_ended=0") { m ->
                    val adult = genre in movieAdult || m.l("censored") == 1L
                    // Only is_series equal to 1 marks a series; any other value, or none, counts
                    // as a movie.
                    if (m.l("is_series") != 1L) {
                        val item = stalkerVod(m, portal, genre, "", adult)
                        // The first row of a title wins.
                        if (item != null && movies.putIfAbsent(item.extId, item) == null) {
                            movieInfo += item.extId to stalkerInfo(m, item, series = false)
                            if (movies.size % 250 == 0)
                                progress(src, "movies", "Loading movies… ${"".format(movies.size)}")
                        }
                        return@pages
                    }
                    // Series found in the movie list get a category id derived from the movie
                    // genre, so they can sit apart from the series module's own categories.
                    val seriesCat = "" + genre
                    val item = stalkerVod(m, portal, seriesCat, "", adult)
                    if (item != null && seriesRows.putIfAbsent(item.extId, item) == null) {
                        seriesInfo += item.extId to stalkerInfo(m, item, series = true)
                        // Each derived category is added once, on its first series.
                        if (seriesCats.none { it.first == seriesCat }) seriesCats += seriesCat to catName
                    }
                }
            }
            // Movies are written only after all categories are read, so a failure partway keeps
            // the stored movies.
            writeItems(src.id, "movie", movieCats, movies.values.toList(), gen)
            writeInfo(src.id, "movie", movieInfo, now())
            counts["movies"] = movies.size
        } catch (e: Exception) {
            Log.w(TAG, "Movies for source #${src.id} failed: ${e.message}")
        }

        val seriesLoaded = try {
            progress(src, "series", "Loading series…")
            // A portal without a series module gives empty categories, but the series from the
            // movie list still count as loaded and are saved.
            val (cats, adultCats) = try {
                stalkerCategories(portal, "type=series&action=get_categories")
            } catch (e: SourceException) {
                Log.i(TAG, "No series module on the portal of source #${src.id}: ${e.message}")
                emptyList<Pair<String, String>>() to emptySet<String>()
            }
            for ((genre, _) in cats) {
                portal.pages("type=series&action=get_ordered_list&category=${Http.esc(genre)}&sortby=added&fav=0&hd=0") { m ->
                    val adult = genre in adultCats || m.l("censored") == 1L
                    val item = stalkerVod(m, portal, genre, "", adult)
                    if (item != null && seriesRows.putIfAbsent(item.extId, item) == null) {
                        seriesInfo += item.extId to stalkerInfo(m, item, series = true)
                        if (seriesRows.size % 250 == 0)
                            progress(src, "series", "Loading series… ${"".format(seriesRows.size)}")
                    }
                }
            }
            // The series module's categories come first.
            seriesCats.addAll(0, cats)
            true
        } catch (e: Exception) {
            Log.w(TAG, "Series for source #${src.id} failed: ${e.message}")
            false
        }
        // The series write is skipped when the series half failed, so the stored series stay.
        if (seriesLoaded) {
            writeItems(src.id, "series", seriesCats, seriesRows.values.toList(), gen)
            // Series info is stored with fetched_at 0, while movie info gets the current time.
            writeInfo(src.id, "series", seriesInfo, 0L)
            counts["series"] = seriesRows.size
        }
        saveCounts(src.id, counts)
        onCatalogChanged?.invoke()
    }

    /** Replaces the stored info records of one kind of this source. */
    private fun writeInfo(sourceId: Long, kind: String, rows: List<Pair<String, String>>, fetchedAt: Long) {
        // Deletes and inserts inside one transaction, so readers never see the kind half-written.
        // INSERT OR REPLACE keeps the last record when an id repeats.
        db.write {
            execSQL("BEGIN IMMEDIATE")
            try {
                exec("DELETE FROM info_cache WHERE kind = ?1 AND source_id = ?2", kind, sourceId)
                prepare(
                    "INSERT OR REPLACE INTO info_cache (kind, source_id, ext_id, fetched_at, json) VALUES (?1, ?2, ?3, ?4, ?5)"
                ).use { st ->
                    for ((extId, json) in rows) {
                        // One prepared statement is reused: reset() and clearBindings() must come
                        // before each new set of values.
                        st.reset()
                        st.clearBindings()
                        st.bindAll(kind, sourceId, extId, fetchedAt, json)
                        st.step()
                    }
                }
                execSQL("COMMIT")
            } catch (e: Throwable) {
                try { execSQL("ROLLBACK") } catch (e2: Throwable) {}
                throw e
            }
        }
    }

    /** The portal's own guide, for the channels that carry a guide key. */
    private fun refreshStalkerGuide(s: SourceRecord) {
        // Maps channel ids to their guide keys. With no keys the method returns early, and
        // epg_refreshed_at stays unchanged.
        val keys = HashMap<String, String>()
        val rows = db.read {
            query(
                "SELECT ext_id, epg_key FROM channels WHERE source_id = ?1 AND epg_key IS NOT NULL AND epg_key <> ''",
                s.id,
            ) { getText(0) to getText(1) }
        }
        for ((extId, key) in rows) keys[extId] = key
        if (keys.isEmpty()) return
        val cfg = settings.current
        val pastCutoff = now() - cfg.epgPastDays * 86400L
        val futureCutoff = now() + cfg.epgFutureDays * 86400L
        // The portal is asked for the future days in hours, kept within 24..72. For example 1 day
        // gives 24, 2 give 48, and 5 give 72.
        val hours = (cfg.epgFutureDays * 24).coerceIn(24, 72)
        cacheDir.mkdirs()
        val file = File(cacheDir, "${s.id}-portal.xml")
        var programs = 0
        // Guide errors are only logged. The file is always deleted, the refresh time is still
        // recorded, and the count becomes 0 when nothing was imported.
        try {
            try {
                progress(s, "", "Downloading TV guide…")
                // writeGuide() reports its progress in bytes and returns how much it wrote; only a
                // positive result is imported.
                if (stalker(s).writeGuide(hours, keys, file) {
                        progress(s, "", "Downloading TV guide… " + it / 1048576 + "")
                    } > 0) {
                    progress(s, "", "Processing TV guide…")
                    programs = Xmltv.import(file, db, pastCutoff, futureCutoff, s.epgShift) {
                        progress(s, "", "Processing TV guide… $it")
                    }.programs
                }
                Log.i(TAG, "Portal guide for source #${s.id}: $programs programmes")
            } catch (e: Exception) {
                Log.w(TAG, "Portal guide for source #${s.id} failed: ${e.message}")
            }
        } finally {
            file.delete()
        }
        db.write { exec("UPDATE sources SET epg_refreshed_at = ?1 WHERE id = ?2", now(), s.id) }
        saveCounts(s.id, mapOf("programs" to programs))
        onCatalogChanged?.invoke()
    }

    /**
     * An id that survives a playlist download: the provider's own stream id when the URL
     * carries one, otherwise a hash of guide id, name and address.
     */
    private fun stableId(e: M3uEntry): String {
        // The query is removed first, so tokens in it do not change the id. A trailing id is
        // trusted only on live, movie or series paths.
        val base = e.url.substringBefore('?')
        val match = trailingId.find(base)
        if (match != null && (base.contains("/live/", true) || base.contains("/movie/", true) ||
                base.contains("/series/", true))
        ) {
            return match.groupValues[1]
        }
        // The hash input is "tvgId|name|base", and a null tvgId appears as the text "null". The
        // first 8 bytes of the SHA-1 digest make the id.
        val digest = MessageDigest.getInstance("SHA-1")
            .digest("${e.tvgId}|${e.name}|$base".toByteArray(Charsets.UTF_8))
        return digest.take(8).joinToString("") { "".format(it) }
    }

    /** "live", "movie" or "episode", judged by the entry's address. */
    private fun classify(e: M3uEntry): String {
        // The query is ignored and the path is lower-cased. A /movie/ path wins over /series/, and
        // any other path counts as live unless one of the endings below matches.
        val path = e.url.substringBefore('?').lowercase()
        if (path.contains("/movie/")) return "movie"
        if (path.contains("/series/")) return "episode"
        // Addresses with one of these endings are on-demand titles.
        if (listOf("", "", "", "", "", "", "").any { path.endsWith(it) }) {
            return if (M3u.parseEpisode(e.name) == null) "movie" else "episode"
        }
        return "live"
    }

    /**
     * Streams the playlist once, sorting entries into live channels, movies and episodes, and then
     * saves each kind. Episodes are grouped into one series per (group, series name). An empty
     * playlist fails before any write, so the stored catalog stays.
     */
    private fun refreshM3u(s: SourceRecord) {
        progress(s, "playlist", "Downloading playlist…")
        val header = M3uHeader()
        val live = ArrayList<Item>()
        val movies = ArrayList<Item>()
        // (episode info, (group, entry)) of every entry read as an episode.
        val episodes = ArrayList<Pair<Triple<String, Int, Int>, Pair<String, M3uEntry>>>()
        val liveCats = LinkedHashMap<String, String>()
        val movieCats = LinkedHashMap<String, String>()
        val seriesCats = LinkedHashMap<String, String>()
        var entries = 0
        val ua = userAgentFor(s)
        val read: (BufferedReader) -> Unit = { reader ->
            M3u.parse(reader, header) { e ->
                entries++
                val group = e.group ?: "Uncategorized"
                val kind = classify(e)
                val episode = if (kind == "episode") M3u.parseEpisode(e.name) else null
                // An entry seen as an episode whose name does not parse falls to the movie branch,
                // not to live.
                if (episode != null) {
                    episodes += episode to (group to e)
                    seriesCats.putIfAbsent(group, group)
                } else if (kind != "movie" && kind != "episode") {
                    // Headers are stored only when the entry names a user agent or a referrer.
                    val headers = if (e.userAgent == null && e.referrer == null) null
                    else JSONObject().putOpt("userAgent", e.userAgent).putOpt("referrer", e.referrer).toString()
                    // Catch-up is on when days or a mode are given. The mode is lower-cased, and
                    // "default" is used when only days are given.
                    val catchup = if (e.catchupDays > 0 || e.catchup != null) (e.catchup ?: "default").lowercase() else null
                    live += Item(
                        stableId(e), group, e.chno, e.name, e.logo, e.tvgId?.lowercase(), e.url,
                        catchup, e.catchupDays, e.catchupSource, headers,
                    )
                    liveCats.putIfAbsent(group, group)
                } else {
                    movies += Item(
                        stableId(e), group, name = e.name, image = e.logo, url = e.url,
                        year = yearInName.find(e.name)?.groupValues?.get(1)?.toIntOrNull(),
                    )
                    movieCats.putIfAbsent(group, group)
                }
                if (entries % 10000 == 0) progress(s, "playlist", "Reading playlist… ${"".format(entries)} entries")
            }
        }
        if (isUrl(s.url)) {
            // A 180-second timeout applies, much longer than the 30 seconds testM3u allows.
            val c = Http.open(s.url, ua, 180000)
            try {
                Http.check(c, "playlist")
                BufferedReader(InputStreamReader(Http.body(c), Charsets.UTF_8), 65536).use(read)
            } finally {
                c.disconnect()
            }
        } else {
            val file = File(s.url)
            if (!file.exists()) throw SourceException("The playlist file was not found.")
            file.bufferedReader(Charsets.UTF_8).use(read)
        }
        if (entries == 0) throw SourceException("The playlist is empty.")
        db.write {
            // The guide URLs named in the playlist header are saved for epgUrls(), even when the
            // header names none.
            exec("UPDATE sources SET epg_urls_auto = ?1 WHERE id = ?2", JSONArray(header.epgUrls).toString(), s.id)
        }
        // Channels without a number get their position in the playlist.
        for ((i, item) in live.withIndex()) if (item.num == null) item.num = i + 1
        val gen = System.currentTimeMillis()
        progress(s, "playlist", "Saving channels…")
        writeItems(s.id, "live", liveCats.map { it.key to it.value }, live, gen)
        writeItems(s.id, "movie", movieCats.map { it.key to it.value }, movies, gen)
        // One series per group and series name.
        val series = episodes.groupBy { it.second.first to it.first.first }.map { (key, list) ->
            Item(
                "${key.first}|${key.second}", key.first, name = key.second,
                image = list.first().second.second.logo,
            )
        }
        writeItems(s.id, "series", seriesCats.map { it.key to it.value }, series, gen)
        // Episodes are rebuilt wholesale after the series are written, because the new series row
        // ids are needed. This runs in its own transaction.
        db.write {
            execSQL("BEGIN IMMEDIATE")
            try {
                val seriesIds = query("SELECT ext_id, id FROM series WHERE source_id = ?1", s.id) {
                    getText(0) to getLong(1)
                }.toMap()
                exec("DELETE FROM episodes WHERE series_id IN (SELECT id FROM series WHERE source_id = ?1)", s.id)
                prepare(
                    "INSERT INTO episodes (series_id, ext_id, season, episode, title, url, sort) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7)"
                ).use { st ->
                    for ((i, row) in episodes.withIndex()) {
                        val (episode, groupEntry) = row
                        val entry = groupEntry.second
                        // An episode whose series is missing is skipped. The sort value is the
                        // position among all episodes, so episodes keep playlist order.
                        val seriesId = seriesIds["${groupEntry.first}|${episode.first}"]
                        if (seriesId != null) {
                            st.reset()
                            st.clearBindings()
                            st.bindAll(seriesId, stableId(entry), episode.second, episode.third, entry.name, entry.url, i)
                            st.step()
                        }
                    }
                }
                execSQL("COMMIT")
            } catch (e: Throwable) {
                try { execSQL("ROLLBACK") } catch (e2: Throwable) {}
                throw e
            }
        }
        saveCounts(s.id, mapOf("live" to live.size, "movies" to movies.size, "series" to series.size))
    }

    /** One channel, movie or series as fetched from the provider. */
    private class Item(
        val extId: String,
        var category: String?,
        var num: Int? = null,
        val name: String,
        val image: String? = null,
        val epgKey: String? = null,
        val url: String? = null,
        val catchup: String? = null,
        val catchupDays: Int = 0,
        val catchupSource: String? = null,
        val headers: String? = null,
        val rating: Double? = null,
        val year: Int? = null,
        val added: Long? = null,
        val container: String? = null,
        val plot: String? = null,
        val genre: String? = null,
        val adult: Boolean = false,
    )

    /**
     * Writes categories and items of one kind in one transaction. Rows of this source that
     * the write did not touch (an older generation) are deleted afterwards.
     */
    private fun writeItems(
        sourceId: Long,
        kind: String,
        categories: List<Pair<String, String>>,
        items: List<Item>,
        generation: Long,
    ) {
        /**
         * Upserts the categories, then the items, then deletes rows of this source and kind from
         * older generations. All of it is one transaction, so a failure leaves the earlier catalog
         * whole.
         */
        val table = if (kind == "live") "channels" else if (kind == "movie") "movies" else "series"
        db.write {
            execSQL("BEGIN IMMEDIATE")
            try {
                // A category is adult when its name says so or one of its items is flagged.
                val guardedIds = HashSet<String>()
                // A category counts as adult when its name matches adultName or at least one of
                // its items is flagged adult.
                for ((id, name) in categories) if (adultName.containsMatchIn(name)) guardedIds.add(id)
                for (item in items) if (item.adult) item.category?.let { c -> guardedIds.add(c) }
                // The adult flag each category had before this write.
                val wasAdult = HashMap<String, Boolean>()
                query(
                    "SELECT ext_id, adult FROM categories WHERE source_id = ?1 AND kind = ?2",
                    sourceId, kind,
                ) { wasAdult[getText(0)] = bool(1) }
                val showAdult = settings.current.showAdult

                val catIds = HashMap<String, Long>()
                prepare(
                    "INSERT INTO categories (source_id, kind, ext_id, name, sort, gen, adult) " +
                        "VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7) " +
                        "ON CONFLICT(source_id, kind, ext_id) DO UPDATE SET " +
                        "name = excluded.name, sort = excluded.sort, gen = excluded.gen, adult = excluded.adult " +
                        "RETURNING id",
                ).use { stmt ->

                    fun catId(extId: String, name: String, sort: Int): Long {
                        // Each category is upserted once per write, and the returned row id is
                        // cached.
                        catIds[extId]?.let { return it }
                        val adult = if (extId in guardedIds || adultName.containsMatchIn(name)) 1 else 0
                        stmt.reset()
                        stmt.clearBindings()
                        stmt.bindAll(sourceId, kind, extId, name, sort, generation, adult)
                        stmt.step()
                        val id = stmt.getLong(0)
                        catIds[extId] = id
                        // A category that turns adult starts hidden unless adult content is shown.
                        if (adult != 0 && !showAdult && wasAdult[extId] != true) exec(
                            "INSERT OR IGNORE INTO hidden_categories (source_id, kind, ext_id) VALUES (?1, ?2, ?3)",
                            sourceId, kind, extId,
                        )
                        return id
                    }

                    var sort = 0
                    // Listed categories are sorted 0, 1, 2… in the order given.
                    for ((extId, name) in categories) catId(extId, name, sort++)

                    // Items in no listed category get one of their own.
                    for (item in items) {
                        val category = item.category
                        // Items with no category go to "__none" ("Uncategorized"). Items with an
                        // unlisted one get "Group <id>". Their sort starts at 100000, for example
                        // 100012 after 12 listed categories, so they come last.
                        if (category == null || !catIds.containsKey(category)) {
                            val extId = category ?: "__none"
                            catId(extId, if (category == null) "Uncategorized" else "Group $category", catIds.size + 100000)
                            item.category = extId
                        }
                    }
                }

                // For channels, COALESCE keeps the stored epg_key when the new one is null.
                // Everything else is overwritten from the provider.
                prepare(
                    if (kind == "live") "INSERT INTO channels (source_id, ext_id, category_id, num, name, logo, epg_key, url, catchup, catchup_days, catchup_source, headers, sort, gen) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14) ON CONFLICT(source_id, ext_id) DO UPDATE SET category_id = excluded.category_id, num = excluded.num, name = excluded.name, logo = excluded.logo, epg_key = COALESCE(excluded.epg_key, channels.epg_key), url = excluded.url, catchup = excluded.catchup, catchup_days = excluded.catchup_days, catchup_source = excluded.catchup_source, headers = excluded.headers, sort = excluded.sort, gen = excluded.gen"
                    else if (kind == "movie") "INSERT INTO movies (source_id, ext_id, category_id, name, poster, rating, year, added, container, url, sort, gen) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12) ON CONFLICT(source_id, ext_id) DO UPDATE SET category_id = excluded.category_id, name = excluded.name, poster = excluded.poster, rating = excluded.rating, year = excluded.year, added = excluded.added, container = excluded.container, url = excluded.url, sort = excluded.sort, gen = excluded.gen"
                    else "INSERT INTO series (source_id, ext_id, category_id, name, poster, rating, year, added, plot, genre, sort, gen) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12) ON CONFLICT(source_id, ext_id) DO UPDATE SET category_id = excluded.category_id, name = excluded.name, poster = excluded.poster, rating = excluded.rating, year = excluded.year, added = excluded.added, plot = excluded.plot, genre = excluded.genre, sort = excluded.sort, gen = excluded.gen"
                ).use { st ->
                    for ((i, item) in items.withIndex()) {
                        st.reset()
                        st.clearBindings()
                        // category is non-null here because the loop above gave every item one
                        // that catIds contains.
                        val catId = catIds[item.category!!]
                        if (kind == "live") st.bindAll(
                            sourceId, item.extId, catId, item.num, item.name, item.image, item.epgKey, item.url,
                            item.catchup, item.catchupDays, item.catchupSource, item.headers, i, generation,
                        )
                        else if (kind == "movie") st.bindAll(
                            sourceId, item.extId, catId, item.name, item.image, item.rating, item.year, item.added,
                            item.container, item.url, i, generation,
                        )
                        else st.bindAll(
                            sourceId, item.extId, catId, item.name, item.image, item.rating, item.year, item.added,
                            item.plot, item.genre, i, generation,
                        )
                        st.step()
                    }
                }
                // Rows that were not written with this generation are deleted, together with
                // categories that are no longer listed.
                exec("DELETE FROM $table WHERE source_id = ?1 AND gen <> ?2", sourceId, generation)
                exec("DELETE FROM categories WHERE source_id = ?1 AND kind = ?2 AND gen <> ?3", sourceId, kind, generation)
                // Episodes whose series row is gone are removed, for all sources.
                if (kind == "series") exec("DELETE FROM episodes WHERE series_id NOT IN (SELECT id FROM series)")
                execSQL("COMMIT")
            } catch (e: Throwable) {
                try { execSQL("ROLLBACK") } catch (e2: Throwable) {}
                throw e
            }
        }
    }

    /**
     * Merges into the stored counts object, so a movies-only update keeps the live and series
     * numbers. Stored JSON that no longer parses is replaced by a fresh object.
     */
    private fun saveCounts(id: Long, counts: Map<String, Int>) {
        db.write {
            val cur = text("SELECT counts FROM sources WHERE id = ?1", id)
            val obj = (cur?.let { runCatching { JSONObject(it) }.getOrNull() }) ?: JSONObject()
            for ((k, v) in counts) obj.put(k, v)
            exec("UPDATE sources SET counts = ?1 WHERE id = ?2", obj.toString(), id)
        }
    }

    // --- EPG ----------------------------------------------------------------------------

    /**
     * The guide URLs to import: an explicit one wins, otherwise the Xtream source derives
     * it from itself and an M3U source uses the ones its playlist header named.
     */
    private fun epgUrls(s: SourceRecord): List<String> {
        // An explicit value may hold several URLs; each is trimmed and blanks are dropped. A value
        // that clean() rejects falls through to the source's own URLs.
        clean(s.epgUrl)?.let { return it.split(*charArrayOf()).map { u -> u.trim() }.filter { u -> u.isNotEmpty() } }
        return if (s.kind == "xtream") listOf(client(s).xmltvUrl) else if (s.kind == "stalker") emptyList() else s.epgUrlsAuto
    }

    private fun refreshEpg(s: SourceRecord) {
        // The shift is applied when programmes are written; this runs before the portal
        // branch, which returns early.
        catchupGuide.dropPastIfShiftChanged(s)
        // Portals without a custom guide use the portal's own guide; the XMLTV path below does not
        // run for them.
        if (s.kind == "stalker" && clean(s.epgUrl) == null) return refreshStalkerGuide(s)
        val urls = epgUrls(s)
        // With no URL there is nothing to import, and epg_refreshed_at stays unchanged.
        if (urls.isEmpty()) return
        val cfg = settings.current
        val pastCutoff = now() - cfg.epgPastDays * 86400L
        val futureCutoff = now() + cfg.epgFutureDays * 86400L
        cacheDir.mkdirs()
        var programs = 0
        for ((i, url) in urls.withIndex()) {
            // Each guide gets its own file "<id>-<index>.xml", deleted in finally whatever
            // happens.
            val file = File(cacheDir, "${s.id}-$i.xml")
            try {
                progress(s, "", "Downloading TV guide…")
                download(url, file, userAgentFor(s)) {
                    progress(s, "", "Downloading TV guide… " + it / 1048576 + "")
                }
                progress(s, "", "Processing TV guide…")
                val result = Xmltv.import(file, db, pastCutoff, futureCutoff, s.epgShift) {
                    progress(s, "", "Processing TV guide… $it")
                }
                programs += result.programs
                Log.i(TAG, "${i + 1}/${urls.size} for #${s.id}: ${result.channels} channels, ${result.programs} programmes, ${result.matched} matched by name")
            } catch (e: Exception) {
                Log.w(TAG, "${i + 1}/${urls.size} for #${s.id} failed: ${e.message}")
                // With several guides a failure is tolerated; with one it IS the failure.
                if (urls.size == 1) {
                    // The prefix lets run() delay the retry by two hours and lets enqueueStale()
                    // tell this error from a playlist error.
                    throw SourceException(guideFailed + e.message)
                }
            } finally {
                file.delete()
            }
        }
        // The time is recorded even when some of several guides failed; the count covers only the
        // ones that imported.
        db.write { exec("UPDATE sources SET epg_refreshed_at = ?1 WHERE id = ?2", now(), s.id) }
        saveCounts(s.id, mapOf("programs" to programs))
        onCatalogChanged?.invoke()
        // Xtream sources also fill the catch-up guide per channel; a failure there keeps
        // the guide imported above.
        if (s.kind == "xtream") {
            try {
                // stillThere() is passed in so the fill stops as soon as the source is deleted.
                if (catchupGuide.fill(s, client(s), { stillThere(s.id) }) { progress(s, "", it) } > 0) {
                    onCatalogChanged?.invoke()
                }
            } catch (e: PlaylistDeleted) {
                throw e // outcome, not failure: a deleted source must not touch status/counts again
            } catch (e: Exception) {
                Log.w(TAG, "Catch-up guide fill for #${s.id} failed: ${e.message}")
            }
        }
    }

    /**
     * A local path is copied as is. A URL is downloaded with a 300-second timeout and gunzipped
     * when the response says gzip. Progress is reported in bytes.
     */
    private fun download(url: String, file: File, ua: String, progress: (Long) -> Unit) {
        if (!isUrl(url)) {
            File(url).copyTo(file, overwrite = true)
            return
        }
        val c = Http.open(url, ua, 300000)
        try {
            Http.check(c, "TV guide")
            // A compressed guide may arrive still gzip-encoded.
            val stream = if (c.contentEncoding.equals("gzip", true)) {
                GZIPInputStream(c.inputStream, 64 * 1024)
            } else {
                c.inputStream
            }
            stream.use { input ->
                FileOutputStream(file).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var total = 0L
                    var lastReport = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        total += n
                        // Progress is reported each time more than 8 MiB has arrived since the
                        // last report. With full 64 KiB reads the first report comes after 129
                        // reads, at 8,454,144 bytes.
                        if (total - lastReport > 8 * 1024 * 1024) {
                            lastReport = total
                            progress(total)
                        }
                    }
                }
            }
        } finally {
            c.disconnect()
        }
    }

    companion object {
        private const val TAG = ""
        /**
         * The settings key for the active source. It is placed directly into the SQL text of cols,
         * setActive(), showAdded() and purge().
         */
        private const val ACTIVE_KEY = "activePlaylist"
        /**
         * The default agent for stalker sources that set none, used by userAgentFor().
         */
        private const val STB_USER_AGENT =
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3"
    }
}
