/*
 * Core constructs every app service in its init, handing each the database, settings, event hub or
 * Core itself, and start() then wires change callbacks into the hub and starts the background
 * services exactly once. The rest of the file holds shared helpers: SQLite wrappers that bind
 * arguments, run statements, read single values and wrap transactions, null-tolerant column
 * readers, a LIKE escaper, a SQL visibility predicate, and small JsonWriter builders that turn a
 * lambda into a JSON string.
 */
package app.cydatro

import android.content.Context
import android.text.format.DateFormat
import android.util.JsonWriter
import android.util.Log
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL
import java.io.File
import java.io.StringWriter

/** Dependency container and lifecycle for the app. */
class Core(ctx: Context) {

    /**
     * Each service is assigned once in init, in dependency order, so a later constructor can take
     * an earlier one.
     */
    val db: Db
    val settings: SettingsStore
    val hub: EventHub
    val sources: SourceManager
    val catalog: Catalog
    val pins: Pins
    val library: Library
    val recordings: RecordingManager
    val player: PlayerService
    val multiview: MultiviewService
    val server: ApiServer
    val remoteSetup: RemoteSetup
    val remoteType: RemoteType
    val cast: CastManager
    val cloud: CloudSync
    val updater: Updater

    /** The current video host, or null when none is attached. */
    @Volatile
    var host: VideoHost? = null

    /**
     * Read and written only inside the synchronized start(), so concurrent or repeated calls wire
     * the callbacks and start the services only once.
     */
    private var started = false

    init {
        // The database comes first because most of the services below take it.
        db = Db(File(ctx.filesDir, "cydatro.db").path)
        settings = SettingsStore(db, DateFormat.is24HourFormat(ctx))
        hub = EventHub()
        sources = SourceManager(db, settings, hub, File(ctx.cacheDir, "epg"))
        catalog = Catalog(db, settings, sources)
        pins = Pins(db, settings, sources)
        library = Library(db)
        // A lambda rather than a value, so recordings read the current host each time; host is set
        // after construction and can change or become null.
        recordings = RecordingManager(
            ctx.applicationContext, db, catalog, sources, settings, hub,
            host = { host },
        )
        player = PlayerService(ctx.applicationContext, catalog, sources, settings, hub)
        multiview = MultiviewService(ctx.applicationContext, catalog, settings, player, hub)
        // These constructors receive this while the fields assigned after them are still unset.
        server = ApiServer(ctx.applicationContext, this)
        remoteSetup = RemoteSetup(this)
        remoteType = RemoteType(this)
        cast = CastManager(ctx.applicationContext, this)
        cloud = CloudSync(ctx.applicationContext, this)
        updater = Updater(ctx.applicationContext, hub)
    }

    @Synchronized
    fun start() {
        if (started) return
        started = true
        // When the catalog changes, drop the caches, re-resolve pins and notify subscribers.
        sources.onCatalogChanged = {
            catalog.invalidate()
            pins.resolve()
            hub.publish("catalog", """{"at":${now()}}""")
        }
        // Apply settings that have runtime effects, and rebroadcast them to hub subscribers.
        var showAdultShown = settings.current.showAdult
        // These locals are captured by the onChanged lambda and hold the last applied values, so
        // only a real change to a flag triggers work.
        var hideEmptyShown = settings.current.hideEmptySlots
        var adultLockedShown = settings.current.adultLocked
        // With the lock already on at start, hide adult channels now: onChanged only fires on a change.
        if (adultLockedShown) catalog.applyAdultVisibility(false)
        var matchRefreshShown = settings.current.matchRefreshRate
        // Settings are published on every change; the catalog event below is sent at most once per
        // change, e.g. turning showAdult on and hideEmptySlots off together gives one invalidate
        // and one catalog publish.
        settings.onChanged = { s ->
            hub.publish("settings", s.toJson().toString())
            if (s.matchRefreshRate != matchRefreshShown) {
                matchRefreshShown = s.matchRefreshRate
                host?.setMatchRefreshRate(matchRefreshShown)
            }
            // A change to hideEmptySlots, showAdult or adultLocked invalidates the catalog.
            var reset = s.hideEmptySlots != hideEmptyShown
            hideEmptyShown = s.hideEmptySlots
            if (s.showAdult != showAdultShown) {
                showAdultShown = s.showAdult
                // Visibility follows showAdult directly, while the lock branch below only forces
                // it off.
                catalog.applyAdultVisibility(showAdultShown)
                reset = true
            }
            if (s.adultLocked != adultLockedShown) {
                adultLockedShown = s.adultLocked
                if (adultLockedShown) catalog.applyAdultVisibility(false)
                reset = true
            }
            if (reset) {
                catalog.invalidate()
                hub.publish("catalog", """{"at":${now()}}""")
            }
            pins.onSettings(s)
        }
        recordings.start()
        // The server binds loopback on port 0, which lets the system pick a free port. The chosen
        // port is read back below.
        server.start()
        sources.startAutoRefresh()
        pins.start()
        cloud.start()
        updater.start()
        // listeningPort is only meaningful after server.start(), which is why this log comes last.
        Log.i(TAG, "API listening on 127.0.0.1:${server.listeningPort}")
    }
}

const val TAG = "CydaTro"

/**
 * Seconds since the epoch, truncated: 12_999 ms gives 12.
 */
fun now(): Long = System.currentTimeMillis() / 1000

/**
 * SQLite parameters are 1-based; Int and Boolean are widened to Long (true becomes 1), and any
 * other non-null value is bound as its toString() text.
 */
fun SQLiteStatement.bindAll(args: Array<out Any?>) {
    args.forEachIndexed { i, a ->
        val idx = i + 1
        when (a) {
            null -> bindNull(idx)
            is Long -> bindLong(idx, a)
            is Int -> bindLong(idx, a.toLong())
            is Boolean -> bindLong(idx, if (a) 1L else 0L)
            is Double -> bindDouble(idx, a)
            is Float -> bindDouble(idx, a.toDouble())
            else -> bindText(idx, a.toString())
        }
    }
}

fun SQLiteConnection.exec(sql: String, vararg args: Any?) {
    prepare(sql).use { st ->
        st.bindAll(args)
        // Stepping to the end runs the statement fully; any rows it returns are discarded.
        while (st.step()) {}
    }
}

/**
 * The vararg form and the Array form share one JVM signature, so the JvmName keeps them apart.
 */
@JvmName("bindEach") fun SQLiteStatement.bindAll(vararg args: Any?) = bindAll(args)

fun <T> SQLiteConnection.query(sql: String, args: Array<out Any?>, map: SQLiteStatement.(SQLiteStatement) -> T): List<T> {
    return prepare(sql).use { st ->
        st.bindAll(args)
        val out = ArrayList<T>()
        // The map lambda gets the statement both as receiver and argument, and is called once per
        // row in result order.
        while (st.step()) out.add(st.map(st))
        out
    }
}

/**
 * Same JVM signature clash as bindAll, resolved by the JvmName.
 */
@JvmName("queryEach") fun <T> SQLiteConnection.query(sql: String, vararg args: Any?, map: SQLiteStatement.(SQLiteStatement) -> T): List<T> =
    query(sql, args, map)

// The same helpers with the connection as the first argument.
@JvmName("execOn") fun exec(c: SQLiteConnection, sql: String, vararg args: Any?) = c.exec(sql, *args)
@JvmName("longOn") fun long(c: SQLiteConnection, sql: String, vararg args: Any?) = c.long(sql, *args)
@JvmName("textOn") fun text(c: SQLiteConnection, sql: String, vararg args: Any?) = c.text(sql, *args)
@JvmName("queryOn") fun <T> query(c: SQLiteConnection, sql: String, vararg args: Any?, map: SQLiteStatement.(SQLiteStatement) -> T) =
    c.query(sql, args, map)

/**
 * Reads only the first column of the first row; both an empty result and SQL NULL give null.
 */
fun SQLiteConnection.long(sql: String, vararg args: Any?): Long? {
    return prepare(sql).use { st ->
        st.bindAll(args)
        if (st.step() && !st.isNull(0)) st.getLong(0) else null
    }
}

fun SQLiteConnection.text(sql: String, vararg args: Any?): String? {
    return prepare(sql).use { st ->
        st.bindAll(args)
        if (st.step() && !st.isNull(0)) st.getText(0) else null
    }
}

/**
 * BEGIN IMMEDIATE takes the write lock at once; SQLite refuses a BEGIN inside an open transaction,
 * so calls cannot nest.
 */
inline fun <T> SQLiteConnection.tx(block: () -> T): T {
    execSQL("BEGIN IMMEDIATE")
    try {
        val r = block()
        execSQL("COMMIT")
        return r
    } catch (t: Throwable) {
        // A failing ROLLBACK is swallowed so the original throwable is the one rethrown.
        try {
            execSQL("ROLLBACK")
        } catch (ignore: Throwable) {
        }
        throw t
    }
}

fun SQLiteStatement.str(i: Int): String? = if (isNull(i)) null else getText(i)
/**
 * lng and dbl turn SQL NULL into 0, while the N variants keep it as null.
 */
fun SQLiteStatement.lng(i: Int): Long = if (isNull(i)) 0L else getLong(i)
fun SQLiteStatement.lngN(i: Int): Long? = if (isNull(i)) null else getLong(i)
fun SQLiteStatement.dbl(i: Int): Double = if (isNull(i)) 0.0 else getDouble(i)
fun SQLiteStatement.dblN(i: Int): Double? = if (isNull(i)) null else getDouble(i)
@JvmName("strOf") fun str(st: SQLiteStatement, i: Int) = st.str(i)
@JvmName("lngOf") fun lng(st: SQLiteStatement, i: Int) = st.lng(i)
@JvmName("dblOf") fun dbl(st: SQLiteStatement, i: Int) = st.dbl(i)
/**
 * Both NULL and 0 read as false; any other integer is true.
 */
fun SQLiteStatement.bool(i: Int): Boolean = !isNull(i) && getLong(i) != 0L

/** Escape for a SQL LIKE with ESCAPE '\'. */
fun likePattern(q: String): String {
    // Backslash is escaped first so the backslashes added for % and _ are not doubled; "50%_a"
    // becomes "%50\%\_a%", matched anywhere in the column.
    val esc = q.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
    return "%$esc%"
}

/**
 * SQL predicate for a source aliased [alias] that is part of what the user sees: the source is
 * enabled and, when an enabled active playlist is set, it is that playlist.
 */
fun shownIn(alias: String): String =
    "$alias.enabled = 1 AND $alias.id = COALESCE((SELECT ap.id FROM sources ap " +
        "JOIN settings ak ON ak.key = 'activePlaylist' AND ap.id = CAST(ak.value AS INTEGER) " +
        "WHERE ap.enabled = 1), $alias.id)"


// ---- JSON building ---------------------------------------------------------

fun jsonOut(block: JsonWriter.() -> Unit): String {
    val sw = StringWriter()
    // The flush pushes any buffered output into the StringWriter before it is read.
    JsonWriter(sw).apply(block).flush()
    return sw.toString()
}

/** Write a named value; omits null values entirely. */
fun JsonWriter.f(name: String, v: Any?): JsonWriter {
    // A null value writes neither the name nor a value, so the key is absent from the object.
    if (v == null) return this
    name(name)
    // Int and Float are widened before writing; a Double that is NaN or infinite is written as
    // JSON null instead.
    when (v) {
        is String -> value(v)
        is Boolean -> value(v)
        is Int -> value(v.toLong())
        is Long -> value(v)
        is Double -> if (v.isNaN() || v.isInfinite()) nullValue() else value(v)
        is Float -> value(v.toDouble())
        is Number -> value(v)
        else -> value(v.toString())
    }
    // Returning the writer allows f calls to be chained.
    return this
}

/**
 * obj and arr bracket the block with matching begin and end calls, so nesting them builds nested
 * JSON.
 */
fun JsonWriter.obj(block: JsonWriter.() -> Unit) {
    beginObject()
    block()
    endObject()
}

fun JsonWriter.arr(block: JsonWriter.() -> Unit) {
    beginArray()
    block()
    endArray()
}

/**
 * Trims, then maps blank to null: "  a " gives "a", "   " gives null.
 */
fun String?.clean(): String? = this?.trim()?.ifBlank { null }
@JvmName("cleanOf") fun clean(s: String?) = s.clean()
