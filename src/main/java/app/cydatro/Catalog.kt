/*
 * Answers the app's catalogue requests by running SQLite queries through Db and returning the
 * results as JSON strings, built with android.util.JsonWriter or org.json. The live and VOD group
 * lists and the channel lists go through ordered(), which first rebuilds the category_order table
 * from the saved group order so that groupRank can sort groups. Shared SQL fragments (the
 * shown-source filter, hidden-group and adult guards, and the slot filter) keep group counts,
 * channel lists and sequential numbers consistent with one another. Two pieces of in-memory state
 * are shared. The sequential map is cleared by invalidate and by the methods here that change
 * group order or visibility. The audio-delay object is loaded on first use and read or changed
 * only under delayLock. Detail pages merge local rows with provider info cached in info_cache, and
 * changes to favourites, history, reminders and hidden groups go through db.write.
 */
package app.cydatro

import android.util.JsonWriter
import android.util.Log

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL

import java.io.StringWriter

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

/** Catalog queries for groups, channels, guide, VOD, favourites, history and reminders, answered as JSON. */
class Catalog(
    private val db: Db,
    private val settings: SettingsStore,
    private val sources: SourceManager,
) {
    // Audio delays, read from the database once and kept here after that. Guarded by delayLock.
    private var delays: JSONObject? = null

    // Signature of the group order and playlists last written to category_order.
    @Volatile private var orderSig: String? = null

    // Channel id to its sequential number; built on demand, dropped when order or visibility changes.
    @Volatile private var sequential: Map<Long, Int>? = null

    /** A channel row by id. */
    class ChannelRow(
        val id: Long,
        val sourceId: Long,
        val extId: String,
        val name: String,
        val logo: String?,
        val url: String?,
        val catchup: String?,
        val catchupDays: Int,
        val catchupSource: String?,
        val headers: String?,
        val num: Int,
    )

    /** A movie or series row by id. */
    class VodRow(
        val id: Long,
        val sourceId: Long,
        val extId: String,
        val name: String,
        val poster: String?,
        val container: String?,
        val url: String?,
    )

    // One row of a group list.
    private class GroupRow(
        val id: String,
        val name: String,
        val count: Int,
        val hidden: Boolean,
        val source: String?,
    )

    // Keeps only the sources that are shown.
    private val shown = shownIn("")

    /**
     * Callers add "hc.ext_id IS NULL" to keep only channels whose category has no
     * hidden_categories row. The match is on source, kind and external id, so a group stays hidden
     * across a refresh that gives it a new row id. The trailing space lets the next fragment be
     * appended directly.
     */
    private val visibleCategory =
        "JOIN categories cat ON cat.id = ch.category_id " +
            "LEFT JOIN hidden_categories hc ON hc.source_id = cat.source_id AND hc.kind = cat.kind AND hc.ext_id = cat.ext_id "

    // A group's place in the list: the order you set, else the order the provider sent.
    private val orderJoin =
        "LEFT JOIN category_order co ON co.source_id = cat.source_id AND co.kind = cat.kind AND co.ext_id = cat.ext_id "
    /**
     * Saved positions start at 0, so groups the user ordered sort ahead of all others, and the
     * rest follow in provider order. Example: a saved group at pos 3 ranks 3, and an unsaved group
     * with sort 7 ranks 1000007. The offset keeps the two bands apart only while a saved list has
     * fewer than a million entries.
     */
    private val groupRank = "COALESCE(co.pos, 1000000 + cat.sort)"

    /**
     * This block runs after the fields declared above it and before those declared below it, such
     * as channelSelect and delayLock. ensureOrder reads only settings, sources, db, orderSig and
     * orderSig's neighbours, so it is safe here. Making it use a field declared further down would
     * read that field before it is set.
     */
    init {
        // A failure is logged and swallowed so that construction still succeeds. orderSig then
        // stays unset, so the next ordered() call tries the rebuild again.
        runCatching { ensureOrder() }.exceptionOrNull()?.let { Log.w("", "Group order: " + it.message) }
    }

    // Has guide data: some guide channel with the same key has programmes.
    private val hasGuide =
        "EXISTS (SELECT 1 FROM epg_channels ge JOIN programs gp ON gp.epg_channel = ge.id " +
            "WHERE ge.epg_key = ch.epg_key)"

    // One query shapes one channel wherever it is shown. Keep the column order; channel() reads by position.
    private val channelSelect =
        "SELECT ch.id, ch.num, ch.name, ch.logo, ch.catchup_days, f.ext_id IS NOT NULL, " +
            "EXISTS (SELECT 1 FROM epg_channels ge JOIN programs gp ON gp.epg_channel = ge.id " +
            "WHERE ge.epg_key = ch.epg_key), ch.category_id " +
            "FROM channels ch JOIN sources s ON s.id = ch.source_id AND $shown " +
            "LEFT JOIN favorites f ON f.kind = 'live' AND f.source_id = ch.source_id AND f.ext_id = ch.ext_id "

    // One query shapes a programme wherever it is shown. Keep the column order; readers depend on it.
    private val programSelect =
        "SELECT ch.id, p.start, p.stop, p.title, p.subtitle, p.descr, p.category, p.episode " +
            "FROM channels ch JOIN epg_channels e ON e.epg_key = ch.epg_key " +
            "JOIN programs p ON p.epg_channel = e.id "

    /**
     * The lock taken by audioDelay, setAudioDelay, audioDelaysOf and setAudioDelaysOf. delays()
     * takes no lock of its own, so call it only while holding this one.
     */
    private val delayLock = Any()

    /** Drops the cached sequential numbers so they are built again. */
    fun invalidate() {
        // The next channels() call in sequential mode rebuilds the map from the current order and
        // visibility.
        sequential = null
    }

    // Rebuilds category_order whenever the saved group order or the set of playlists changes.
    private fun ensureOrder() {
        // groupOrder maps an account key to kinds, and each kind to an ordered list of category
        // external ids, as the loop below reads it.
        val groupOrder = settings.current.groupOrder
        val list = sources.list()
        // Joins the group order's string form with each playlist's id, kind, url and username. A
        // change to any of these, or an added or removed playlist, gives a new signature and
        // forces a rebuild.
        val sig = "$groupOrder|" + list.joinToString(";") { "${it.id}:${it.kind}:${it.url}:${it.username}" }
        // Fast path without the lock. orderSig is volatile, so a value written by another thread
        // after its rebuild is seen here.
        if (sig == orderSig) return
        synchronized(this) {
            // Checked again inside the lock, because another thread may have finished the same
            // rebuild while this one was waiting.
            if (sig != orderSig) {
                // The table is created here on demand, so the first list query after install also
                // creates it.
                db.write { c ->
                    exec(
                        c,
                        "CREATE TABLE IF NOT EXISTS category_order (source_id INTEGER NOT NULL, kind TEXT NOT NULL, " +
                            "ext_id TEXT NOT NULL, pos INTEGER NOT NULL, PRIMARY KEY (source_id, kind, ext_id)) WITHOUT ROWID",
                    )
                    // The delete and every insert commit together, so a reader sees either the
                    // whole old order or the whole new one and never a half-built table.
                    c.execSQL("BEGIN IMMEDIATE")
                    try {
                        // The table is always rebuilt from nothing. Orders for removed playlists
                        // or cleared kinds therefore disappear with it.
                        exec(c, "DELETE FROM category_order")
                        for (record in list) {
                            // The account key must be built exactly as in setGroupOrder, with the
                            // username only for xtream and stalker. Otherwise the saved order is
                            // not found. A playlist with no saved order is skipped, and its groups
                            // fall back to provider order through groupRank.
                            val byKind =
                                groupOrder[
                                    sources.accountKey(
                                        record.kind,
                                        record.url,
                                        if (record.kind == "xtream" || record.kind == "stalker") record.username else null,
                                    ),
                                ] ?: continue
                            for ((kind, extIds) in byKind) {
                                // The list index becomes pos, and INSERT OR IGNORE keeps the first
                                // position of a repeated id. Example: ["a","b","a"] stores a=0 and
                                // b=1.
                                extIds.forEachIndexed { i, extId ->
                                    exec(
                                        c,
                                        "INSERT OR IGNORE INTO category_order (source_id, kind, ext_id, pos) VALUES (?1, ?2, ?3, ?4)",
                                        record.id,
                                        kind,
                                        extId,
                                        i.toLong(),
                                    )
                                }
                            }
                        }
                        // Reached only when every insert has succeeded; the signature is recorded
                        // after this.
                        c.execSQL("COMMIT")
                    } catch (e: Throwable) {
                        try {
                            // Errors from the rollback are ignored, so that the original failure
                            // is the one rethrown.
                            c.execSQL("ROLLBACK")
                        } catch (ignored: Throwable) {
                        }
                        // orderSig stays unchanged on failure, so the next call retries the
                        // rebuild.
                        throw e
                    }
                }
                // Set only after the write has committed, so a failed rebuild is never treated as
                // current.
                orderSig = sig
            }
        }
    }

    /**
     * liveGroups, channels, vodGroups and the sequential map sort by groupRank, so they run
     * through here to make sure category_order matches the current settings before reading.
     */
    private fun <T> ordered(block: (SQLiteConnection) -> T): T {
        ensureOrder()
        return db.read { block(it) }
    }

    /**
     * Stores a group order for one playlist, keyed by its account so it survives a refresh.
     * Moving groups from two playlists in one call is refused rather than guessed at.
     */
    fun setGroupOrder(kind: String, categoryIds: List<Long>, reset: Boolean): Boolean {
        // Checked before any database access, so a bad kind or an empty list never reaches a
        // query.
        if (kind !in listOf("live", "movie", "series")) throw SourceException("Say live, movie or series.")
        if (categoryIds.isEmpty()) throw SourceException("Say which groups.")
        // The first id's category decides which playlist the whole call applies to. An id of a
        // missing category, or of another kind, ends the call here.
        val source = db.read { c ->
            long(c, "SELECT source_id FROM categories WHERE id = ?1 AND kind = ?2", categoryIds[0], kind)
        } ?: throw NoSuchElementException("That group is gone.")
        // Maps every category id of that playlist and kind to its external id. The order is stored
        // by external id so that it survives a refresh that renumbers rows.
        val byId = db.read { c ->
            query(
                c,
                "SELECT id, ext_id FROM categories WHERE source_id = ?1 AND kind = ?2",
                source,
                kind,
            ) { it.getLong(0) to it.getText(1) }.toMap()
        }
        // Each requested id is turned into its external id, and duplicates are dropped while the
        // first occurrence is kept. Example: [5, 9, 5] becomes [ext of 5, ext of 9]. An id missing
        // from byId belongs to another playlist or kind and triggers the refusal.
        val ask =
            if (reset) {
                // With reset, nothing is stored for this kind, so the branch below removes its
                // entry and the groups return to provider order.
                emptyList()
            } else {
                categoryIds.map { byId[it] ?: throw SourceException("Those groups aren't all from one playlist.") }.distinct()
            }
        val record = sources.get(source) ?: throw NoSuchElementException("Playlist not found.")
        // Same key construction as in ensureOrder, so the rebuild can find what is stored here.
        val account = sources.accountKey(
            record.kind,
            record.url,
            if (record.kind == "xtream" || record.kind == "stalker") record.username else null,
        )
        // The outer map and each inner map are copied into mutable ones, so settings.current is
        // never changed in place. The stored order changes only through settings.update.
        val order = settings.current.groupOrder.mapValues { it.value.toMutableMap() }.toMutableMap()
        val byKind = order.getOrPut(account) { linkedMapOf() }
        if (ask.isNotEmpty()) byKind[kind] = ask else byKind.remove(kind)
        // An account left with no kinds is dropped entirely rather than stored empty.
        if (byKind.isEmpty()) order.remove(account)
        // Only groupOrder is sent. The next ensureOrder sees a different order in its signature
        // and rebuilds category_order then, not here.
        settings.update(JSONObject().put("groupOrder", AppSettings.orderJson(order)))
        // Sequential numbers follow group order, so they must be rebuilt.
        sequential = null
        // Errors are raised as exceptions, so a normal return is always true.
        return true
    }

    // Skips channels named with a "(209x-xx-xx " slot date when empty slots are hidden.
    private fun slotFilter(): String =
        if (settings.current.hideEmptySlots) "AND ch.name NOT LIKE '%(209_-__-__ %' " else ""

    // When adult is locked, hide at the category. One place every list query shares.
    private fun notAdult(categoryColumn: String): String =
        if (settings.current.adultLocked)
            "AND NOT EXISTS (SELECT 1 FROM categories ac WHERE ac.id = $categoryColumn AND ac.adult = 1) "
        else ""

    /**
     * Writes one group entry. The built-in groups leave hidden false and source null.
     */
    private fun JsonWriter.group(
        id: String,
        name: String,
        count: Int,
        hidden: Boolean = false,
        source: String? = null,
    ) {
        beginObject()
        f("", id)
        f("name", name)
        f("count", count)
        f("hidden", hidden)
        f("source", source)
        endObject()
    }

    fun liveGroups(includeHidden: Boolean): String {
        return ordered { c ->
            val slotFilter = slotFilter()
            // The adult guard for channel rows is built once and reused by the count queries
            // below.
            val adultGuard = notAdult("ch.category_id")
            // The playlist name goes into each group entry only when more than one shown playlist
            // exists. With a single playlist, source is null.
            val multi = (long(c, "SELECT COUNT(*) FROM sources s WHERE $shown") ?: 0L) > 1L
            // The slot filter sits in the LEFT JOIN condition, so slot-dated channels do not count
            // toward a group. HAVING then drops groups that are left empty. Hidden groups are kept
            // with their flag so that includeHidden can show them. Groups are sorted by playlist,
            // then groupRank.
            val rows =
                query(
                    c,
                    "SELECT cat.id, cat.name, s.name, COUNT(ch.id), hc.ext_id IS NOT NULL " +
                        "FROM categories cat JOIN sources s ON s.id = cat.source_id AND $shown " +
                        "LEFT JOIN channels ch ON ch.category_id = cat.id $slotFilter" +
                        "LEFT JOIN hidden_categories hc ON hc.source_id = cat.source_id AND hc.kind = cat.kind AND hc.ext_id = cat.ext_id " +
                        orderJoin +
                        "WHERE cat.kind = 'live' " + notAdult("") +
                        "GROUP BY cat.id HAVING COUNT(ch.id) > 0 " +
                        "ORDER BY s.sort, s.id, $groupRank",
                ) {
                    GroupRow(
                        it.getLong(0).toString(),
                        it.getText(1),
                        it.lng(3).toInt(),
                        it.bool(4),
                        if (multi) it.str(2) else null,
                    )
                }
            // Counts the channels in non-hidden groups that have guide data, using the same
            // filters as the "epg" branch of channels(). That way the count matches the list it
            // opens.
            val withGuide =
                (
                    long(
                        c,
                        "SELECT COUNT(*) FROM channels ch JOIN sources s ON s.id = ch.source_id AND $shown $visibleCategory" +
                            "WHERE hc.ext_id IS NULL AND $hasGuide $slotFilter" + adultGuard,
                    ) ?: 0L
                ).toInt()
            // Counts favourites whose channel still exists in a shown playlist. No hidden-group or
            // slot filter applies, matching the "fav" branch of channels().
            val favs =
                long(
                    c,
                    "SELECT COUNT(*) FROM favorites f " +
                        "JOIN channels ch ON ch.source_id = f.source_id AND ch.ext_id = f.ext_id " +
                        "JOIN sources s ON s.id = ch.source_id AND $shown " +
                        "WHERE f.kind = 'live' " + adultGuard,
                ) ?: 0L
            // The inner LIMIT caps the count at 50, the same cap as the "recent" channel list.
            val recentCount =
                long(
                    c,
                    "SELECT COUNT(*) FROM (SELECT 1 FROM history h " +
                        "JOIN channels ch ON ch.source_id = h.source_id AND ch.ext_id = h.ext_id " +
                        "JOIN sources s ON s.id = ch.source_id AND $shown " +
                        "WHERE h.kind = 'live' " + adultGuard + "LIMIT 50)",
                ) ?: 0L
            // The total is the sum of the non-hidden group counts, so it uses the filters of the
            // "all" branch of channels().
            val all = rows.filter { !it.hidden }.sumOf { it.count }
            val w = StringWriter()
            val j = JsonWriter(w)
            j.beginArray()
            j.group("", "Favorites", favs.toInt())
            j.group("recent", "Recently watched", recentCount.toInt())
            j.group("all", "All channels", all)
            // The guide group is shown only when it would differ from both empty and All channels.
            // Example: with all=120 and withGuide=80 it is added. With withGuide=0 or
            // withGuide=120 it is left out.
            if (withGuide in 1 until all) j.group("", "With guide", withGuide)
            // Built-in groups come first, then the playlist groups in query order. Hidden ones are
            // included only on request.
            rows.forEach { if (includeHidden || !it.hidden) j.group(it.id, it.name, it.count, it.hidden, it.source) }
            j.endArray()
            // JsonWriter buffers, so it must be flushed before the StringWriter is read.
            j.flush()
            w.toString()
        }
    }

    /**
     * Reads columns by position, so it must stay in step with channelSelect's column order.
     */
    private fun JsonWriter.channel(st: SQLiteStatement, seq: Map<Long, Int>?) {
        val id = st.getLong(0)
        beginObject()
        f("", id)
        // In sequential mode the number comes from the All channels position. A channel missing
        // from the map, for example a favourite in a hidden group, falls back to its stored
        // number.
        f("num", seq?.get(id) ?: st.lng(1).toInt())
        f("name", st.getText(2))
        f("logo", st.str(3))
        f("catchup", st.lng(4).toInt())
        // Column 5 is the favourite test, column 6 the guide-data test, and column 7 the category
        // id, which can be null.
        f("", st.bool(5))
        f("", st.bool(6))
        f("", st.lngN(7))
        endObject()
    }

    fun channels(group: String): String {
        return ordered { c ->
            val slotFilter = slotFilter()
            val adultGuard = notAdult("ch.category_id")
            // The four built-in names pick their own filter and order. Any other value is taken as
            // a category id and bound as ?1. The recent and favourite lists skip the hidden-group
            // and slot filters. Their sets come from what was watched or starred.
            val sql = when (group) {
                "recent" ->
                    channelSelect +
                        "JOIN history h ON h.kind = 'live' AND h.source_id = ch.source_id AND h.ext_id = ch.ext_id " +
                        "WHERE h.kind = 'live' " + adultGuard + "ORDER BY h.watched_at DESC LIMIT 50"
                "all" -> channelSelect + visibleCategory + orderJoin + "WHERE hc.ext_id IS NULL " + slotFilter +
                    adultGuard + "ORDER BY s.sort, s.id, " + groupRank + ", ch.sort"
                "epg" -> channelSelect + visibleCategory + orderJoin +
                    "WHERE hc.ext_id IS NULL AND $hasGuide " + slotFilter +
                    adultGuard + "ORDER BY s.sort, s.id, " + groupRank + ", ch.sort"
                "fav" ->
                    channelSelect + "WHERE f.ext_id IS NOT NULL " + adultGuard + "ORDER BY f.sort, f.added_at"
                else -> channelSelect + "WHERE ch.category_id = ?1 " + slotFilter + adultGuard + "ORDER BY ch.sort"
            }
            // In sequential mode every list shows each channel's position in All channels.
            val seq = if (settings.current.channelNumbers == "sequential") sequential(c) else null
            // Only a numeric group gets an argument. The built-in branches use no placeholders.
            val args: Array<Any?> = group.toLongOrNull()?.let { arrayOf<Any?>(it) } ?: emptyArray()
            val w = StringWriter()
            val j = JsonWriter(w)
            j.beginArray()
            c.prepare(sql).use { st ->
                st.bindAll(args)
                // Rows are streamed straight into the writer instead of being collected first.
                while (st.step()) j.channel(st, seq)
            }
            j.endArray()
            j.flush()
            w.toString()
        }
    }

    /** Channel id to its 1-based position in All channels, kept until invalidated. */
    private fun sequential(c: SQLiteConnection): Map<Long, Int> = sequential ?: run {
        // Uses exactly the filters and order of the "all" list, so a channel's number is its
        // 1-based place there. Example: the third channel shown in All channels gets 3. The result
        // is stored in the field until one of the order or visibility changes clears it.
        query(
            c,
            "SELECT ch.id FROM channels ch JOIN sources s ON s.id = ch.source_id AND $shown " +
                visibleCategory + orderJoin + "WHERE hc.ext_id IS NULL " + slotFilter() +
                notAdult("ch.category_id") + "ORDER BY s.sort, s.id, " + groupRank + ", ch.sort",
        ) { it.getLong(0) }
            .withIndex().associate { (i, id) -> id to i + 1 }
            .also { sequential = it }
    }

    /**
     * Reads seven columns starting at index at: start, stop, title, subtitle, description,
     * category and episode, in programSelect's order. Callers pass 1 because column 0 is the
     * channel id. With withDesc false, the description is left out.
     */
    private fun JsonWriter.program(st: SQLiteStatement, at: Int, withDesc: Boolean = true) {
        beginObject()
        f("", st.getLong(at))
        f("", st.getLong(at + 1))
        f("", st.getText(at + 2))
        f("sub", st.str(at + 3))
        if (withDesc) f("", st.str(at + 4))
        f("", st.str(at + 5))
        f("", st.str(at + 6))
        endObject()
    }

    /** Programmes in a window, grouped by channel — the rows the guide grid is drawn from. */
    fun epg(ids: List<Long>, from: Long, to: Long): String {
        return db.read { c ->
            val w = StringWriter()
            val j = JsonWriter(w)
            j.beginObject()
            // Tracks whether a channel's array is open, so that it can be closed when the next
            // channel starts and once more after the loop.
            var open = false
            // A programme that started up to a day before the window opens can still run into it.
            c.prepare(
                programSelect +
                    "WHERE ch.id IN (SELECT value FROM json_each(?1)) AND p.start >= ?2 AND p.start < ?3 AND p.stop > ?4 " +
                    "ORDER BY ch.id, p.start",
            ).use { st ->
                st.bindAll(arrayOf<Any?>(JSONArray(ids).toString(), from - 86400, to, from))
                // Grouping relies on ORDER BY ch.id: each change of id closes the previous array
                // and opens a new one under that id. Channels without programmes in the window get
                // no key.
                var last = -1L
                while (st.step()) {
                    val id = st.getLong(0)
                    // Example: rows for channels 4, 4 and 9 give {"4":[p,p],"9":[p]}.
                    if (id != last) {
                        if (open) j.endArray()
                        j.name(id.toString())
                        j.beginArray()
                        open = true
                        last = id
                    }
                    // The programme columns start at index 1, after the channel id.
                    j.program(st, 1)
                }
            }
            // Closes the last channel's array. When no row matched, the result is an empty object.
            if (open) j.endArray()
            j.endObject()
            j.flush()
            w.toString()
        }
    }

    /** The programme on air and the next one, for the info strip and channel list. */
    fun nowNext(ids: List<Long>, at: Long): String {
        return db.read { c ->
            class Programme(
                val id: Long,
                val start: Long,
                val stop: Long,
                val title: String,
                val sub: String?,
                val desc: String?,
                val cat: String?,
                val ep: String?,
            )

            // Only the programme on air carries its description.
            fun writeProgramme(w: JsonWriter, programme: Programme, withDesc: Boolean) {
                // Mirrors program(), but writes from rows that were already collected, because
                // each channel's first two rows have to be inspected before anything is written.
                w.beginObject()
                w.f("", programme.start)
                w.f("", programme.stop)
                w.f("", programme.title)
                w.f("sub", programme.sub)
                if (withDesc) w.f("", programme.desc)
                w.f("", programme.cat)
                w.f("", programme.ep)
                w.endObject()
            }

            // Fetches programmes that start between a day before at and twelve hours after it and
            // are still running at at. Example: at=50000 covers starts from -36400 up to 93200
            // with stop above 50000.
            val rows = query(
                c,
                programSelect +
                    "WHERE ch.id IN (SELECT value FROM json_each(?1)) AND p.start >= ?2 AND p.start < ?3 AND p.stop > ?4 " +
                    "ORDER BY ch.id, p.start",
                JSONArray(ids).toString(), at - 86400, 43200 + at, at,
            ) { st -> Programme(st.getLong(0), st.getLong(1), st.getLong(2), st.getText(3), st.str(4), st.str(5), st.str(6), st.str(7)) }
            // groupBy keeps first-seen order, so channels come out in ch.id order. Channels with
            // no matching programme are omitted.
            val w = StringWriter()
            val j = JsonWriter(w)
            j.beginArray()
            rows.groupBy { it.id }.forEach { (channelId, programmes) ->
                val now = if (programmes[0].start <= at) programmes[0] else null
                val next = if (now == null) programmes[0] else programmes.getOrNull(1)
                j.beginObject()
                j.f("", channelId)
                if (now != null) {
                    j.name("now")
                    writeProgramme(j, now, true)
                }
                // Next is left out when the on-air programme is the only one in the twelve-hour
                // window.
                if (next != null) {
                    j.name("next")
                    writeProgramme(j, next, false)
                }
                j.endObject()
            }
            j.endArray()
            j.flush()
            w.toString()
        }
    }

    /** Each channel's first programme starting at or after a moment. */
    fun nextUp(ids: List<Long>, after: Long): String {
        // For each guide channel, the correlated subquery picks the earliest start at or after
        // after. The join then returns the programme or programmes with exactly that start.
        // Channels with nothing later are absent from the object.
        return db.read { c ->
            val w = StringWriter()
            val j = JsonWriter(w)
            j.beginObject()
            c.prepare(
                "SELECT ch.id, p.start, p.stop, p.title, p.subtitle FROM channels ch " +
                    "JOIN epg_channels e ON e.epg_key = ch.epg_key " +
                    "JOIN programs p ON p.epg_channel = e.id AND p.start = " +
                    "(SELECT MIN(x.start) FROM programs x WHERE x.epg_channel = e.id AND x.start >= ?2) " +
                    "WHERE ch.id IN (SELECT value FROM json_each(?1))",
            ).use { st ->
                st.bindAll(arrayOf<Any?>(JSONArray(ids).toString(), after))
                while (st.step()) {
                    j.name(st.getLong(0).toString())
                    j.beginObject()
                    j.f("", st.getLong(1))
                    j.f("", st.getLong(2))
                    j.f("", st.getText(3))
                    j.f("sub", st.str(4))
                    j.endObject()
                }
            }
            j.endObject()
            j.flush()
            w.toString()
        }
    }

    // Channels, programmes, movies and series whose names match, each list capped.
    // Programmes are found through the small distinct-title table when it has rows.
    fun search(qRaw: String): String {
        // Input is trimmed first, so two spaces count as empty.
        val q = qRaw.trim()
        // Queries under two characters return the fixed empty shape without touching the database.
        if (q.length < 2) {
            return "{\"channels\":[],\"programs\":[],\"movies\":[],\"series\":[]}"
        }
        val pattern = likePattern(q)
        // Taken once, so that every part of the result ranks against the same moment.
        val time = now()
        // Built before the read because it reads settings, and it is reused by the channel and
        // programme queries.
        val adultGuard = notAdult("ch.category_id")
        return db.read { c ->
            val w = StringWriter()
            val j = JsonWriter(w)
            j.beginObject()
            j.name("channels")
            j.beginArray()
            // Channels match from shown playlists in non-hidden groups, shortest names first, at
            // most 40. No slot filter applies here.
            c.prepare(
                channelSelect + visibleCategory +
                    "WHERE hc.ext_id IS NULL AND ch.name LIKE ?1 ESCAPE '\\' " +
                    adultGuard +
                    "ORDER BY length(ch.name), ch.sort LIMIT 40",
            ).use { st ->
                st.bindAll(arrayOf(pattern))
                // Search results always show stored channel numbers, never sequential ones.
                while (st.step()) j.channel(st, null)
            }
            j.endArray()
            j.name("programs")
            j.beginArray()
            // Seek the distinct-title table when it has rows; otherwise scan programmes directly.
            val hasTitles = (long(c, "SELECT EXISTS (SELECT 1 FROM epg_titles)") ?: 0L) == 1L
            // With titles, up to 300 matching distinct titles are chosen first and then joined
            // back to programmes. Otherwise every programme title is tested. Programmes that ended
            // more than seven days before now are excluded, and at most 60 rows are returned.
            val programs =
                "SELECT ch.id, ch.name, ch.logo, ch.catchup_days, p.start, p.stop, p.title, p.subtitle " +
                    (
                        if (hasTitles) {
                            "FROM (SELECT title FROM epg_titles WHERE title LIKE ?1 ESCAPE '\\' " +
                                // Starter matches first, then the shortest titles.
                                "ORDER BY title LIKE ?4 ESCAPE '\\' DESC, length(title) LIMIT 300) hit " +
                                "JOIN programs p ON p.title = hit.title "
                        } else {
                            "FROM programs p "
                        }
                    ) +
                    "JOIN epg_channels e ON e.id = p.epg_channel JOIN channels ch ON ch.epg_key = e.epg_key " +
                    "JOIN sources s ON s.id = ch.source_id AND $shown " +
                    visibleCategory +
                    "WHERE hc.ext_id IS NULL AND p.title LIKE ?1 ESCAPE '\\' AND p.stop > ?3 " +
                    adultGuard +
                    // Airing now first, then not yet ended, then nearest to now.
                    "ORDER BY (p.start <= ?2 AND p.stop > ?2) DESC, p.stop < ?2, abs(p.start - ?2) LIMIT 60"
            // The bound arguments differ between the two variants, because only the title-table
            // variant uses ?4.
            c.prepare(programs).use { st ->
                val args: Array<Any?> =
                    if (hasTitles) arrayOf(pattern, time, time - 7 * 86400, pattern.substring(1))
                    else arrayOf(pattern, time, time - 7 * 86400)
                st.bindAll(args)
                while (st.step()) {
                    j.beginObject()
                    j.f("channelId", st.getLong(0))
                    j.f("channel", st.getText(1))
                    j.f("logo", st.str(2))
                    j.f("catchup", st.lng(3).toInt())
                    j.f("", st.getLong(4))
                    j.f("", st.getLong(5))
                    j.f("", st.getText(6))
                    j.f("sub", st.str(7))
                    j.endObject()
                }
            }
            j.endArray()
            // Movies and series share this filter: non-hidden groups, name match and the adult
            // guard on the item's own category.
            val vodWhere = "hc.ext_id IS NULL AND m.name LIKE ?1 ESCAPE '\\' " + notAdult("m.category_id")
            j.name("movies")
            // Both lists take the first 40 by shortest name, without a total.
            j.posters(c, "movies", "movie", vodWhere, "length(m.name)", 0, 40, arrayOf<Any?>(pattern), false)
            j.name("series")
            j.posters(c, "series", "series", vodWhere, "length(m.name)", 0, 40, arrayOf<Any?>(pattern), false)
            j.endObject()
            j.flush()
            w.toString()
        }
    }

    fun vodGroups(kind: String, includeHidden: Boolean): String {
        return ordered { c ->
            val table = if (kind == "movie") "movies" else "series"
            // As in liveGroups, playlist names appear only when more than one playlist is shown.
            val multi = (long(c, "SELECT COUNT(*) FROM sources s WHERE $shown") ?: 0L) > 1L
            // Unlike the live list, no slot filter applies. kind is bound as ?1 and also picks the
            // category kind.
            val rows =
                query(
                    c,
                    "SELECT cat.id, cat.name, s.name, COUNT(m.id), hc.ext_id IS NOT NULL " +
                        "FROM categories cat JOIN sources s ON s.id = cat.source_id AND $shown " +
                        "LEFT JOIN $table m ON m.category_id = cat.id " +
                        "LEFT JOIN hidden_categories hc ON hc.source_id = cat.source_id AND hc.kind = cat.kind AND hc.ext_id = cat.ext_id " +
                        orderJoin +
                        "WHERE cat.kind = ?1 " + notAdult("") +
                        "GROUP BY cat.id HAVING COUNT(m.id) > 0 " +
                        "ORDER BY s.sort, s.id, $groupRank",
                    kind,
                ) {
                    GroupRow(
                        it.getLong(0).toString(),
                        it.getText(1),
                        it.lng(3).toInt(),
                        it.bool(4),
                        if (multi) it.str(2) else null,
                    )
                }
            // The VOD guard checks the item's own category column.
            val adultGuard = notAdult("m.category_id")
            val joinSources = "JOIN sources s ON s.id = m.source_id AND $shown "
            val favs =
                long(
                    c,
                    "SELECT COUNT(*) FROM favorites f JOIN " + table + "" + joinSources +
                        "WHERE f.kind = ?1 " + adultGuard,
                    kind,
                ) ?: 0L
            // Films with a saved position, not yet finished; series with any watched episode.
            val continuing =
                if (kind == "movie") {
                    // A movie counts when more than 30 seconds in and short of 95% of a known
                    // duration. Example with duration 6000: position 120 counts, and 5800 does
                    // not, since 5800 ≥ 5700.
                    long(
                        c,
                        "SELECT COUNT(*) FROM history h JOIN movies m ON m.source_id = h.source_id AND m.ext_id = h.ext_id " +
                            joinSources +
                            "WHERE h.kind = 'movie' AND h.position > 30 AND (h.duration <= 0 OR h.position < h.duration * 0.95) " +
                            adultGuard,
                    ) ?: 0L
                } else {
                    // Each series counts once, keyed by source id and parent external id, however
                    // many of its episodes were watched.
                    long(
                        c,
                        "SELECT COUNT(DISTINCT h.source_id || ':' || h.parent_ext_id) FROM history h " +
                            "JOIN series m ON m.source_id = h.source_id AND m.ext_id = h.parent_ext_id " +
                            joinSources + "WHERE h.kind = 'episode' " + adultGuard,
                    ) ?: 0L
                }
            val all = rows.filter { !it.hidden }.sumOf { it.count }
            val w = StringWriter()
            val j = JsonWriter(w)
            j.beginArray()
            // For VOD the recent group comes first and favourites second, the reverse of the live
            // list.
            j.group("recent", if (kind == "movie") "Continue watching" else "Recently watched", continuing.toInt())
            j.group("", "Favorites", favs.toInt())
            j.group("all", if (kind == "movie") "All movies" else "All series", all)
            rows.forEach {
                if (includeHidden || !it.hidden) j.group(it.id, it.name, it.count, it.hidden, it.source)
            }
            j.endArray()
            j.flush()
            w.toString()
        }
    }

    fun vodList(
        kind: String,
        group: String,
        sort: String,
        offset: Int,
        limit: Int,
    ): String {
        return db.read { c ->
            val table = if (kind == "movie") "movies" else "series"
            // Null for the built-in group names. It is used only when the clause below needs ?1.
            val id = group.toLongOrNull()
            // This is only the WHERE clause; posters adds the joins and the adult guard. Only the
            // "all" branch filters hidden groups. The recent series branch matches series with any
            // episode history in the same playlist.
            val sql = when (group) {
                "recent" ->
                    if (kind == "movie")
                        "h.position > 30 AND (h.duration <= 0 OR h.position < h.duration * 0.95)"
                    else
                        "m.ext_id IN (SELECT parent_ext_id FROM history " +
                            "WHERE kind = 'episode' AND source_id = m.source_id)"
                "all" -> "hc.ext_id IS NULL"
                "" -> "f.ext_id IS NOT NULL"
                else -> "m.category_id = ?1"
            }
            // An explicit sort overrides the group's default order. Nullable fields sort last
            // because "x IS NULL" is false, which orders first, for rows that have a value.
            val order = when (sort) {
                "rating" -> "m.rating IS NULL, m.rating DESC"
                "name" -> "m.name COLLATE NOCASE"
                "year" -> "m.year IS NULL, m.year DESC, m.name COLLATE NOCASE"
                // Newest first; rows without the field sink to the end.
                "added" -> "m.added IS NULL, m.added DESC"
                else -> when (group) {
                    // Continue watching orders by when you watched, not by position.
                    "recent" ->
                        if (kind == "movie") "h.watched_at DESC"
                        else "(SELECT MAX(watched_at) FROM history " +
                            "WHERE kind = 'episode' AND source_id = m.source_id " +
                            "AND parent_ext_id = m.ext_id) DESC"
                    "" -> "f.added_at DESC"
                    "all" -> "m.added IS NULL, m.added DESC"
                    else -> "m.sort"
                }
            }
            // Only the category branch uses ?1. A non-numeric group name that reaches it binds
            // null, which matches no category.
            val args: Array<Any?> = if (sql.contains("?1")) arrayOf<Any?>(id) else emptyArray()
            val rowsBody = StringWriter()
            val j = JsonWriter(rowsBody)
            // vodList does not sort by groupRank, so it reads directly instead of through
            // ordered().
            j.posters(c, table, kind, sql + " " + notAdult("m.category_id"), order, offset, limit, args, true)
            j.flush()
            rowsBody.toString()
        }
    }

    /** Writes a poster array; with withTotal nests it as total and items. */
    private fun JsonWriter.posters(
        c: SQLiteConnection,
        table: String,
        kind: String,
        where: String,
        order: String,
        offset: Int,
        limit: Int,
        args: Array<Any?>,
        withTotal: Boolean,
    ) {
        // History joins only for movies; series get an empty stand-in row.
        val history =
            if (kind == "movie") {
                "LEFT JOIN history h ON h.kind = 'movie' AND h.source_id = m.source_id AND h.ext_id = m.ext_id "
            } else {
                "LEFT JOIN (SELECT NULL AS position, NULL AS duration, NULL AS watched_at) h ON 1 = 1 "
            }
        // kind is quote-doubled before being placed in the SQL. limit is clamped to 1..5000 and
        // offset to at least 0. Example: limit 0 becomes 1, 9999 becomes 5000, and offset -5
        // becomes 0. COUNT(*) OVER () is computed before LIMIT, so it gives the full number of
        // matches.
        val sql =
            "SELECT m.id, m.name, m.poster, m.rating, m.year, f.ext_id IS NOT NULL, h.position, h.duration, " +
                "COUNT(*) OVER (), " +
                "m.added " +
                "FROM $table m " +
                "JOIN sources s ON s.id = m.source_id AND $shown " +
                "JOIN categories cat ON cat.id = m.category_id " +
                "LEFT JOIN hidden_categories hc ON hc.source_id = cat.source_id AND hc.kind = cat.kind AND hc.ext_id = cat.ext_id " +
                "LEFT JOIN favorites f ON f.kind = '${kind.replace("'", "''")}' AND f.source_id = m.source_id AND f.ext_id = m.ext_id " +
                history +
                "WHERE " + where + " " +
                "ORDER BY $order LIMIT ${limit.coerceIn(1, 5000)} OFFSET ${offset.coerceAtLeast(0)}"
        // With a total, the array is wrapped as an items field in an object.
        if (withTotal) {
            beginObject()
            name("items")
        }
        beginArray()
        // The total arrives only with a row. A page past the end therefore reports items [] with
        // total 0, not the real count.
        var total = 0
        c.prepare(sql).use { st ->
            st.bindAll(args)
            while (st.step()) {
                // The same query returns the total in every row.
                total = st.lng(8).toInt()
                // Read before the object is opened, so that progress can be computed from both.
                val position = st.dbl(6)
                val duration = st.dbl(7)
                beginObject()
                f("", st.getLong(0))
                f("name", st.getText(1))
                f("img", st.str(2))
                f("rating", st.dblN(3))
                f("year", st.lngN(4)?.toInt())
                f("", st.bool(5))
                // Progress is the watched fraction clamped to 0..1, and 0 without a positive
                // duration. Example: 1800 of 3600 gives 0.5, and 4000 of 3600 gives 1.0.
                f("progress", if (duration > 0.0) (position / duration).coerceIn(0.0, 1.0) else 0.0)
                f("added", st.lngN(9))
                endObject()
            }
        }
        endArray()
        if (withTotal) {
            name("total")
            value(total.toLong())
            endObject()
        }
    }

    /**
     * Provider info cached in info_cache: served while younger than maxAgeSec, fetched again
     * after that, and the stale copy used when the fetch fails.
     */
    private fun cachedInfo(
        kind: String,
        src: SourceRecord,
        extId: String,
        maxAgeSec: Long,
        fetch: () -> JSONObject,
    ): JSONObject? {
        // At most one row exists per kind, playlist and item, because the write below upserts on
        // that key.
        val cached =
            db.read { c ->
                query(
                    c,
                    "SELECT json, fetched_at FROM info_cache WHERE kind = ?1 AND source_id = ?2 AND ext_id = ?3",
                    kind,
                    src.id,
                    extId,
                ) { Pair(it.getText(0), it.getLong(1)) }.firstOrNull()
            }
        // A cached copy is served while younger than maxAgeSec. Example with six hours: a copy
        // fetched five hours ago is served, and one fetched seven hours ago is fetched again. A
        // fresh copy that fails to parse returns null without a fetch.
        if (cached != null && now() - cached.second < maxAgeSec) {
            return runCatching { JSONObject(cached.first) }.getOrNull()
        }
        return try {
            val doc = fetch()
            // Written only after the fetch succeeded. The catch below also covers a failure of
            // this write, in which case the fetched document is dropped.
            db.write { c ->
                exec(
                    c,
                    "INSERT INTO info_cache (kind, source_id, ext_id, fetched_at, json) VALUES (?1, ?2, ?3, ?4, ?5) " +
                        "ON CONFLICT(kind, source_id, ext_id) DO UPDATE SET fetched_at = excluded.fetched_at, json = excluded.json",
                    kind,
                    src.id,
                    extId,
                    now(),
                    doc.toString(),
                )
            }
            doc
        } catch (e: Exception) {
            Log.w("", "$kind info for $extId failed: ${e.message}")
            // Falls back to the stale copy, or to null when nothing was cached or the copy does
            // not parse.
            cached?.let { runCatching { JSONObject(it.first) }.getOrNull() }
        }
    }

    /** Episode list from get_series_info, stored six hours. */
    fun seriesInfo(
        src: SourceRecord,
        seriesExtId: String,
    ): JSONObject? =
        cachedInfo("series", src, seriesExtId, 6 * 3600L) {
            // The series id is passed through Http.esc before it is placed in the request
            // parameters.
            sources.client(src).getObject("get_series_info", "series_id=${Http.esc(seriesExtId)}")
        }

    /** Portal equivalent of Xtream seriesInfo, returning normalized JSON. */
    fun stalkerSeriesInfo(
        src: SourceRecord,
        seriesExtId: String,
    ): JSONObject? =
        cachedInfo("series", src, seriesExtId, 6 * 3600L) {
            // The stored info is read inside the fetch, before the new document replaces it, so
            // the portal receives the info it had before.
            sources.stalker(src).seriesDocument(
                seriesExtId,
                storedInfo("series", src.id, seriesExtId)?.optJSONObject("info"),
            )
        }

    /**
     * Reads the cached document regardless of age. Returns null when there is no row or it does
     * not parse.
     */
    private fun storedInfo(
        kind: String,
        sourceId: Long,
        extId: String,
    ): JSONObject? =
        db
            .read { c ->
                query(
                    c,
                    "SELECT json FROM info_cache WHERE kind = ?1 AND source_id = ?2 AND ext_id = ?3",
                    kind,
                    sourceId,
                    extId,
                ) { it.getText(0) }.firstOrNull()
            }
            ?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** Movie page: list data plus provider info where the playlist kind has it. */
    fun movieDetails(id: Long): String? {
        data class MovieRow(val src: Long, val ext: String, val name: String, val poster: String?,
            val rating: Double?, val year: Long?, val category: String?, val categoryId: Long?)
        // The LEFT JOIN keeps movies without a category. Returns null when the id is unknown.
        val m = db.read { c ->
            query(
                c,
                "SELECT m.source_id, m.ext_id, m.name, m.poster, m.rating, m.year, cat.name, m.category_id " +
                    "FROM movies m LEFT JOIN categories cat ON cat.id = m.category_id " +
                    "WHERE m.id = ?1",
                id,
            ) { MovieRow(it.getLong(0), it.getText(1), it.getText(2), it.str(3), it.dblN(4),
                it.lngN(5), it.str(6), it.lngN(7)) }.firstOrNull()
        } ?: return null
        val resume = getResume("movie", m.src, m.ext)
        // Xtream fetches get_vod_info; portals use what is already stored; other kinds have list data only.
        val src = sources.get(m.src)
        // An xtream movie refreshes its info at most once a week. A stalker movie only uses what
        // is already stored. Other kinds, or a movie whose playlist is gone, use list data only.
        val info = when {
            src != null && src.kind == "xtream" ->
                cachedInfo("movie", src, m.ext, 7 * 24 * 3600L) {
                    sources.client(src).getObject("get_vod_info", "" + Http.esc(m.ext))
                }?.optJSONObject("info")
            src != null && src.kind == "stalker" ->
                storedInfo("movie", src.id, m.ext)?.optJSONObject("info")
            else -> null
        }
        // The local poster and rating win over provider values. Other fields try one provider key
        // and then an alternative one. Position and duration are 0.0 when the movie has no
        // history.
        return JSONObject().put("", id).put("name", m.name)
            .putOpt("poster", m.poster ?: info?.s("movie_image") ?: info?.s("cover_big"))
            .putOpt("backdrop", info?.firstString("backdrop_path"))
            .putOpt("plot", info?.s("plot") ?: info?.s("description"))
            .putOpt("cast", info?.s("cast") ?: info?.s("actors"))
            .putOpt("director", info?.s("director"))
            .putOpt("genre", info?.s("genre"))
            .putOpt("released", info?.s("releasedate") ?: info?.s("release_date"))
            .putOpt("year", m.year)
            .putOpt("rating", m.rating ?: info?.d("rating"))
            .putOpt("durationSecs", info?.l("duration_secs"))
            .putOpt("trailer", info?.s("youtube_trailer"))
            .putOpt("category", m.category)
            .putOpt("categoryId", m.categoryId)
            .put("", isFavorite("movie", m.src, m.ext))
            .put("position", resume?.first ?: 0.0)
            .put("duration", resume?.second ?: 0.0)
            .toString()
    }

    /** Series page from the local list. Episodes from get_series_info (cached) or the stored M3U episodes. */
    fun seriesDetails(id: Long): String? {
        data class SeriesRow(val src: Long, val ext: String, val name: String, val poster: String?,
            val rating: Double?, val year: Long?, val plot: String?, val genre: String?,
            val category: String?, val categoryId: Long?)
        // The LEFT JOIN keeps series without a category. Returns null when the id is unknown.
        val show = db.read { c ->
            query(
                c,
                "SELECT m.source_id, m.ext_id, m.name, m.poster, m.rating, m.year, m.plot, m.genre, " +
                    "cat.name, m.category_id FROM series m " +
                    "LEFT JOIN categories cat ON cat.id = m.category_id " +
                    "WHERE m.id = ?1",
                id,
            ) { SeriesRow(it.getLong(0), it.getText(1), it.getText(2), it.str(3), it.dblN(4),
                it.lngN(5), it.str(6), it.str(7), it.str(8), it.lngN(9)) }.firstOrNull()
        } ?: return null
        // A series whose playlist no longer exists takes the local episode branch below.
        val src = sources.get(show.src)
        // Maps each watched episode of this series to its position, duration and watch time.
        val hist = db.read { c ->
            query(
                c,
                "SELECT ext_id, position, duration, watched_at FROM history " +
                    "WHERE kind = 'episode' AND source_id = ?1 AND parent_ext_id = ?2",
                show.src,
                show.ext,
            ) { Pair(it.getText(0), Triple(it.dbl(1), it.dbl(2), it.getLong(3))) }.toMap()
        }
        // Episodes grouped by season number, seasons in ascending order.
        val bySeason = sortedMapOf<Int, JSONArray>()
        // Season names and covers, when the provider sends them.
        val seasonMeta = HashMap<Int, Pair<String?, String?>>()
        // Provider info for the series. It stays null for local episodes, so later fields fall
        // back to the local row.
        val details: JSONObject?
        if (src == null || src.kind != "xtream" && src.kind != "stalker") {
            // Local episodes come sorted by season, episode and then sort, and are appended to
            // their season in that order.
            val rows = db.read { c ->
                query(
                    c,
                    "SELECT ext_id, season, episode, title FROM episodes WHERE series_id = ?1 ORDER BY season, episode, sort",
                    id,
                ) { arrayOf<Any?>(it.getText(0), it.lng(1).toInt(), it.lng(2).toInt(), it.str(3)) }
            }
            // The array is destructured by position, so the casts below depend on the order in
            // which the row was built.
            for ((ext, season, episode, title) in rows) {
                val h = hist[ext as String]
                val arr = bySeason.getOrPut(season as Int) { JSONArray() }
                arr.put(
                    JSONObject().put("", ext)
                        .put("num", (episode as Int).toLong())
                        .put("title", title as String? ?: "Episode $episode")
                        .put("position", h?.first ?: 0.0)
                        .put("duration", h?.second ?: 0.0)
                        .put("watchedAt", h?.third ?: 0L),
                )
            }
            details = null
        } else {
            // doc is null when the fetch failed and nothing was cached. The page then has no
            // seasons and only local details.
            val doc = if (src.kind == "stalker") stalkerSeriesInfo(src, show.ext) else seriesInfo(src, show.ext)
            details = doc?.optJSONObject("info")
            // Seasons without a season number are skipped. Their episodes still appear, named with
            // the default season name.
            doc?.optJSONArray("seasons")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val n = o.l("season_number") ?: continue
                    seasonMeta[n.toInt()] = o.s("name") to (o.s("cover_big") ?: o.s("cover"))
                }
            }
            // Flattens episodes whether the document keys them by season or sends one array.
            for (ep in episodesOf(doc)) {
                val ext = ep.s("") ?: continue
                // Episodes without a season go into season 1.
                val season = (ep.l("season") ?: 1L).toInt()
                val arr = bySeason.getOrPut(season) { JSONArray() }
                val inf = ep.optJSONObject("info")
                val h = hist[ext]
                // Both fallbacks read the array length before the put, so they give the episode's
                // place in its season. Example: the third episode without a number becomes 3 and
                // "Episode 3".
                arr.put(
                    JSONObject().put("", ext)
                        .put("num", ep.l("episode_num") ?: (arr.length() + 1).toLong())
                        .put("title", ep.s("title") ?: "Episode ${arr.length() + 1}")
                        .putOpt("plot", inf?.s("plot"))
                        .putOpt("img", inf?.s("movie_image") ?: inf?.s("cover_big"))
                        .putOpt("durationSecs", inf?.l("duration_secs"))
                        .putOpt("released", inf?.s("releasedate") ?: inf?.s(""))
                        .put("position", h?.first ?: 0.0)
                        .put("duration", h?.second ?: 0.0)
                        .put("watchedAt", h?.third ?: 0L),
                )
            }
        }
        // The episode watched most recently. It may name an episode that is no longer in the list.
        // Without history it is null and left out.
        val lastEp = hist.maxByOrNull { it.value.third }?.key
        val seasons =
            JSONArray().apply {
                // The sorted map keeps seasons in ascending order. A season without a provider
                // name gets "Season N".
                bySeason.forEach { (n, eps) ->
                    put(
                        JSONObject().put("season", n).put("name", seasonMeta[n]?.first ?: "Season $n")
                            .putOpt("cover", seasonMeta[n]?.second).put("episodes", eps),
                    )
                }
            }
        // Here provider plot and genre win over the local ones, while the local poster still wins.
        return JSONObject().put("", id).put("name", show.name)
            .putOpt("poster", show.poster ?: details?.s("cover"))
            .putOpt("backdrop", details?.firstString("backdrop_path"))
            .putOpt("plot", details?.s("plot") ?: show.plot)
            .putOpt("cast", details?.s("cast"))
            .putOpt("director", details?.s("director"))
            .putOpt("genre", details?.s("genre") ?: show.genre)
            .putOpt("released", details?.s("releaseDate") ?: details?.s("release_date"))
            .putOpt("year", show.year)
            .putOpt("rating", show.rating)
            .putOpt("trailer", details?.s("youtube_trailer"))
            .putOpt("category", show.category)
            .putOpt("categoryId", show.categoryId)
            .put("", isFavorite("series", show.src, show.ext))
            .putOpt("lastEpisode", lastEp)
            .put("seasons", seasons)
            .toString()
    }

    /**
     * Only these three kinds map to a table, so key() never builds SQL from an arbitrary name.
     */
    private fun table(kind: String): String =
        when (kind) {
            "movie" -> "movies"
            "series" -> "series"
            "live" -> "channels"
            else -> throw IllegalArgumentException("Unknown kind $kind")
        }

    fun key(
        kind: String,
        id: Long,
    ): Pair<Long, String>? =
        db
            .read { c ->
                query(c, "SELECT source_id, ext_id FROM ${table(kind)} WHERE id = ?1", id) {
                    // The source and external id identify an item across refreshes, unlike the row
                    // id.
                    Pair(it.getLong(0), it.getText(1))
                }.firstOrNull()
            }

    fun setFavorite(
        kind: String,
        id: Long,
        on: Boolean,
    ): Boolean {
        // Returns false when the item no longer exists.
        val (src, ext) = key(kind, id) ?: return false
        db.write { c ->
            if (on) {
                // A new favourite gets the kind's highest sort plus one, or 1 when there are none.
                // Example: with sorts 1, 2 and 5 it gets 6. Starring an existing favourite keeps
                // its sort and time.
                exec(
                    c,
                    "INSERT OR IGNORE INTO favorites (kind, source_id, ext_id, sort, added_at) " +
                        "VALUES (?1, ?2, ?3, (SELECT COALESCE(MAX(sort), 0) + 1 FROM favorites WHERE kind = ?1), ?4)",
                    kind,
                    src,
                    ext,
                    now(),
                )
            } else {
                exec(
                    c,
                    "DELETE FROM favorites WHERE kind = ?1 AND source_id = ?2 AND ext_id = ?3",
                    kind,
                    src,
                    ext,
                )
            }
        }
        // True whenever the item exists, even if nothing changed.
        return true
    }

    private fun isFavorite(
        kind: String,
        src: Long,
        ext: String,
    ): Boolean =
        (
            db.read { c ->
                long(c, "SELECT COUNT(*) FROM favorites WHERE kind = ?1 AND source_id = ?2 AND ext_id = ?3", kind, src, ext)
            } ?: 0L
        ) > 0L

    /**
     * Stored reminders with their channel names and logos, in start order. Reminders that
     * ended more than a day ago are swept before the list is read.
     */
    fun reminders(): String {
        // One clock reading is used for both the sweep and the list.
        val time = now()
        // Only reminders that stopped at least a day ago are deleted. Those that ended more
        // recently stay stored.
        db.write { c -> exec(c, "DELETE FROM reminders WHERE stop <= ?1", time - 86400) }
        // Only reminders still running or upcoming are listed. Those whose channel is gone or
        // locked as adult are left out of the list but kept in the table.
        return db.read { c ->
            val rows =
                query(
                    c,
                    "SELECT ch.id, r.start, r.stop, r.title, ch.name, ch.logo FROM reminders r " +
                        "JOIN channels ch ON ch.source_id = r.source_id AND ch.ext_id = r.channel_ext " +
                        "WHERE r.stop > ?1 " + notAdult("ch.category_id") + "ORDER BY r.start",
                    time,
                ) { arrayOf<Any?>(it.getLong(0), it.getLong(1), it.getLong(2), it.getText(3), it.getText(4), it.str(5)) }
            val w = StringWriter()
            val j = JsonWriter(w)
            j.beginArray()
            for (r in rows) {
                j.beginObject()
                j.f("", r[0])
                j.f("", r[1])
                j.f("", r[2])
                j.f("", r[3])
                j.f("name", r[4])
                j.f("logo", r[5])
                j.endObject()
            }
            j.endArray()
            j.flush()
            w.toString()
        }
    }

    /** Sets or clears one reminder and answers with the whole list. */
    fun setReminder(channelId: Long, start: Long, stop: Long, title: String?, on: Boolean): String {
        db.write { c ->
            if (on) {
                // The insert selects from channels, so an unknown channel id inserts nothing. stop
                // is raised to start when earlier, and a null title is stored as empty. A second
                // reminder at the same start updates stop and title.
                exec(
                    c,
                    "INSERT INTO reminders (source_id, channel_ext, start, stop, title, created_at) " +
                        "SELECT source_id, ext_id, ?2, ?3, ?4, ?5 FROM channels WHERE id = ?1 " +
                        "ON CONFLICT(source_id, channel_ext, start) DO UPDATE SET stop = excluded.stop, title = excluded.title",
                    channelId,
                    start,
                    maxOf(stop, start),
                    title ?: "",
                    now(),
                )
            } else {
                // The reminder is found by the channel's source and external id plus the start
                // time, since it does not store the row id.
                exec(
                    c,
                    "DELETE FROM reminders WHERE start = ?2 AND EXISTS (SELECT 1 FROM channels ch " +
                        "WHERE ch.id = ?1 AND ch.source_id = reminders.source_id AND ch.ext_id = reminders.channel_ext)",
                    channelId,
                    start,
                )
            }
        }
        // The returned list also sweeps old reminders.
        return reminders()
    }

    // Showing adult content unhides every adult group; hiding it marks them all hidden.
    fun applyAdultVisibility(show: Boolean) {
        db.write { c ->
            if (show) {
                // This also unhides adult groups the user had hidden by hand.
                exec(
                    c,
                    "DELETE FROM hidden_categories WHERE EXISTS (SELECT 1 FROM categories cat " +
                        "WHERE cat.adult = 1 AND cat.source_id = hidden_categories.source_id " +
                        "AND cat.kind = hidden_categories.kind AND cat.ext_id = hidden_categories.ext_id)",
                )
            } else {
                // INSERT OR IGNORE leaves groups that are already hidden as they are.
                exec(
                    c,
                    "INSERT OR IGNORE INTO hidden_categories (source_id, kind, ext_id) " +
                        "SELECT source_id, kind, ext_id FROM categories WHERE adult = 1",
                )
            }
        }
        // Visibility changes the All channels order, so sequential numbers are rebuilt.
        sequential = null
    }

    /** Hides or shows one group. False when the group does not exist. */
    fun setGroupHidden(categoryId: Long, hidden: Boolean): Boolean {
        // Returns false when the category id does not exist.
        val cat = db.read { c ->
            query(
                c,
                "SELECT source_id, kind, ext_id FROM categories WHERE id = ?1",
                categoryId,
            ) { Triple(it.getLong(0), it.getText(1), it.getText(2)) }.firstOrNull()
        } ?: return false
        // Adult groups cannot be shown while adult content is locked.
        if (!hidden && settings.current.adultLocked) {
            val adult = db.read { c -> long(c, "SELECT adult FROM categories WHERE id = ?1", categoryId) }
            // Refused with a message. Hiding is always allowed.
            if (adult == 1L) throw SourceException("Adult content is locked. Turn on Show adult content first.")
        }
        // The row is matched by source, kind and external id, as the list queries match it.
        db.write { c ->
            if (hidden) {
                exec(
                    c,
                    "INSERT OR IGNORE INTO hidden_categories (source_id, kind, ext_id) VALUES (?1, ?2, ?3)",
                    cat.first,
                    cat.second,
                    cat.third,
                )
            } else {
                exec(
                    c,
                    "DELETE FROM hidden_categories WHERE source_id = ?1 AND kind = ?2 AND ext_id = ?3",
                    cat.first,
                    cat.second,
                    cat.third,
                )
            }
        }
        // Hiding or showing a group changes the All channels positions.
        sequential = null
        return true
    }

    /** True when adult content is locked and the id names an item in an adult group. */
    fun isLockedAdult(kind: String, id: Long): Boolean {
        // Recordings are never locked, and nothing is locked while adult content is shown.
        if (!settings.current.adultLocked || kind == "recording") return false
        // Catch-up plays a channel, and any kind not named here is looked up as a series.
        val tbl = when (kind) {
            "movie" -> "movies"
            "live", "catchup" -> "channels"
            else -> "series"
        }
        val adult = db.read { c ->
            long(
                c,
                "SELECT EXISTS (SELECT 1 FROM $tbl t " +
                    "JOIN categories ac ON ac.id = t.category_id WHERE t.id = ?1 AND ac.adult = 1)",
                id,
            )
        }
        // False also when the id is unknown or the item has no matching category.
        return adult == 1L
    }

    fun touchHistory(
        kind: String,
        src: Long,
        ext: String,
        title: String?,
        image: String?,
        parent: String?,
        position: Double? = null,
        duration: Double? = null,
    ) {
        // Upserts one row per kind, playlist and item. A null title, image or parent keeps the
        // stored value. A null position keeps the stored position, and a duration that is not
        // positive keeps the stored duration. A new row stores 0 for each missing number.
        // watched_at is always refreshed.
        db.write { c ->
            exec(
                c,
                "INSERT INTO history (kind, source_id, ext_id, title, image, parent_ext_id, position, duration, watched_at) " +
                    "VALUES (?1, ?2, ?3, ?4, ?5, ?6, COALESCE(?7, 0), COALESCE(?8, 0), ?9) " +
                    "ON CONFLICT(kind, source_id, ext_id) DO UPDATE SET " +
                    "title = COALESCE(excluded.title, title), image = COALESCE(excluded.image, image), " +
                    "parent_ext_id = COALESCE(excluded.parent_ext_id, parent_ext_id), " +
                    "position = COALESCE(?7, position), duration = CASE WHEN ?8 > 0 THEN ?8 ELSE duration END, " +
                    "watched_at = excluded.watched_at",
                kind,
                src,
                ext,
                title,
                image,
                parent,
                position,
                duration,
                now(),
            )
            // Live history keeps only the latest hundred channels.
            if (kind == "live") {
                // Runs in the same write, so the live history never keeps more than the 100 most
                // recently watched channels.
                exec(
                    c,
                    "DELETE FROM history WHERE kind = 'live' " +
                        "AND rowid NOT IN (SELECT rowid FROM history WHERE kind = 'live' ORDER BY watched_at DESC LIMIT 100)",
                )
            }
        }
    }

    /** Saved position and duration for one item, or null if unwatched. */
    fun getResume(
        kind: String,
        src: Long,
        ext: String,
    ): Pair<Double, Double>? =
        db.read { c ->
            query(
                c,
                "SELECT position, duration FROM history WHERE kind = ?1 AND source_id = ?2 AND ext_id = ?3",
                kind,
                src,
                ext,
            ) { Pair(it.dbl(0), it.dbl(1)) }.firstOrNull()
        }

    // ── Audio sync ────────────────────────────────────────────────────────
    // Delays are stored as one JSON object; per-playlist keys have three ':'-separated
    // parts, the middle one the source id.

    private fun delays(): JSONObject {
        // Loaded once; later calls return the same object, which the setters change in place.
        delays?.let { return it }
        // A missing or unparseable value starts an empty set.
        val parsed = db.read { c -> text(c, "SELECT value FROM settings WHERE key = 'audioDelays'") }
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: JSONObject()
        delays = parsed
        return parsed
    }

    /**
     * Returns 0.0 for a key with no stored delay.
     */
    fun audioDelay(key: String): Double = synchronized(delayLock) { delays().optDouble(key, 0.0) }

    /** Sets or clears one delay in memory and answers with the whole set. */
    fun setAudioDelay(
        key: String,
        seconds: Double,
    ): String =
        synchronized(delayLock) {
            val all = delays()
            // Values within 0.0005 of zero clear the key instead of storing it. Example: 0.0004
            // removes the key, and 0.001 is stored. Only memory changes; callers save the returned
            // JSON through storeAudioDelays.
            if (abs(seconds) < 0.0005) all.remove(key) else all.put(key, seconds)
            all.toString()
        }

    /** Saves the whole set to the database. */
    fun storeAudioDelays(json: String) {
        // Upserts the single audioDelays settings row with the whole JSON text.
        db.write { c ->
            exec(
                c,
                "INSERT INTO settings (key, value) VALUES ('audioDelays', ?1) " +
                    "ON CONFLICT(key) DO UPDATE SET value = excluded.value",
                json,
            )
        }
    }

    /** One playlist's delays, keyed without the source id. */
    fun audioDelaysOf(sourceId: Long): Map<String, Double> =
        synchronized(delayLock) {
            val all = delays()
            val sid = sourceId.toString()
            val out = HashMap<String, Double>()
            for (key in all.keys()) {
                // A key counts when it splits into three parts and its middle part equals the
                // source id. The result key joins the first and last parts with ':'.
                val parts = key.split(*charArrayOf(), limit = 3)
                if (parts.size == 3 && parts[1] == sid) out["${parts[0]}:${parts[2]}"] = all.optDouble(key, 0.0)
            }
            out
        }

    /** Replaces one playlist's delays and saves the whole set. */
    fun setAudioDelaysOf(
        sourceId: Long,
        values: Map<String, Double>,
    ) {
        val json = synchronized(delayLock) {
            val all = delays()
            val sid = sourceId.toString()
            // The key list is copied first, because keys are removed while iterating.
            all.keys().asSequence().toList().forEach { key ->
                val parts = key.split(*charArrayOf(), limit = 3)
                if (parts.size == 3 && parts[1] == sid) all.remove(key)
            }
            values.forEach { (k, v) ->
                val at = k.indexOf(':')
                // Keys with a ':' that is neither first nor last get the source id inserted after
                // their first colon, and near-zero values are dropped. Example for source 7: "a:b"
                // is stored as "a:7:b", "a:b:c" as "a:7:b:c", and ":x" is skipped.
                if (at > 0 && at < k.length - 1 && abs(v) >= 0.0005) all.put("${k.substring(0, at)}:$sid:${k.substring(at + 1)}", v)
            }
            all.toString()
        }
        // Saved after the lock is released, using the JSON text taken inside it.
        storeAudioDelays(json)
    }

    fun channel(id: Long): ChannelRow? =
        db
            .read { c ->
                query(
                    c,
                    "SELECT id, source_id, ext_id, name, logo, url, catchup, catchup_days, catchup_source, headers, num FROM channels WHERE id = ?1",
                    id,
                ) {
                    // Columns are read by position in the order of the SELECT above.
                    ChannelRow(
                        it.getLong(0),
                        it.getLong(1),
                        it.getText(2),
                        it.getText(3),
                        it.str(4),
                        it.str(5),
                        it.str(6),
                        it.lng(7).toInt(),
                        it.str(8),
                        it.str(9),
                        it.lng(10).toInt(),
                    )
                }.firstOrNull()
            }

    /** The programme title on a channel at a moment. */
    fun programTitleAt(channelId: Long, at: Long): String? = db.read { c ->
        text(
            c,
            "SELECT p.title FROM channels ch JOIN epg_channels e ON e.epg_key = ch.epg_key " +
                "JOIN programs p ON p.epg_channel = e.id WHERE ch.id = ?1 AND p.start >= ?2 AND p.start <= ?3 AND p.stop > ?3 " +
                "ORDER BY p.start DESC LIMIT 1",
            channelId, at - 86400, at,
        )
    }

    fun movie(id: Long): VodRow? =
        db
            .read { c ->
                query(c, "SELECT id, source_id, ext_id, name, poster, container, url FROM movies WHERE id = ?1", id) {
                    // The movie row fills every VodRow field, including container and url.
                    VodRow(it.getLong(0), it.getLong(1), it.getText(2), it.getText(3), it.str(4), it.str(5), it.str(6))
                }.firstOrNull()
            }

    fun series(id: Long): VodRow? =
        db
            .read { c ->
                query(c, "SELECT id, source_id, ext_id, name, poster FROM series WHERE id = ?1", id) {
                    // Series rows have no container or url, so both are null.
                    VodRow(it.getLong(0), it.getLong(1), it.getText(2), it.getText(3), it.str(4), null, null)
                }.firstOrNull()
            }

    /**
     * Returns url, title, season and episode as an array, or null when the episode is not stored
     * for that series.
     */
    fun m3uEpisode(
        seriesId: Long,
        episodeExtId: String,
    ): Array<Any?>? = db
        .read { c ->
            query(
                c,
                "SELECT url, title, season, episode FROM episodes WHERE series_id = ?1 AND ext_id = ?2",
                seriesId,
                episodeExtId,
            ) { arrayOf<Any?>(it.str(0), it.str(1), it.lng(2).toInt(), it.lng(3).toInt()) }.firstOrNull()
        }

    companion object {
        /** The episode rows from a series document, whether keyed by season or sent as one flat array. */
        fun episodesOf(doc: JSONObject?): List<JSONObject> {
            // A null document or one without episodes gives an empty list.
            val out = ArrayList<JSONObject>()
            // A season-keyed object contributes the objects from each season's array. In a flat
            // array, each element can be an object or a nested array of objects. Other values are
            // skipped.
            when (val e = doc?.opt("episodes")) {
                is JSONObject ->
                    e.keys().forEach { k -> e.optJSONArray(k)?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let(out::add) } }
                is JSONArray ->
                    for (i in 0 until e.length())
                        when (val v = e.opt(i)) {
                            is JSONArray -> for (j in 0 until v.length()) v.optJSONObject(j)?.let(out::add)
                            is JSONObject -> out.add(v)
                            else -> {}
                        }
            }
            return out
        }
    }
}
