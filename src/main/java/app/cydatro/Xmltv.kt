/*
 * Imports an XMLTV guide, plain or gzip, into the channels, epg_channels, programs and epg_titles
 * tables in a single streaming pass. import walks the root's direct children. <channel> elements
 * fill the name-to-key map and the channel buffer. <programme> elements that pass the key and time
 * filters become Prog rows, which flush writes every 3000 rows and once at the end. At the first
 * programme, matchByName links unmapped channels and catchupWindows fixes per-key retention
 * floors, so both see only the <channel> elements read before that point.
 */
package app.cydatro

import android.util.Xml
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Calendar
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Streaming XMLTV importer: parses with XmlPullParser and inserts programmes in batches.
 *
 *  - `<channel>` info is buffered in memory and upserted together with the programme
 *    batches.
 *  - Channels without an epg_key are matched by their normalized display name.
 */
object Xmltv {
    /**
     * Counts returned by import: channels is the number of wanted <channel> entries buffered,
     * programs is the number of rows passed to the insert in flush, and matched is the number of
     * channel rows given an epg_key by name.
     */
    data class Result(val channels: Int, val programs: Int, val matched: Int)

    /**
     * One parsed programme waiting for flush; key is the trimmed, lower-cased channel attribute,
     * and start/stop are unix seconds with the shift already applied.
     */
    private class Prog(
        val key: String, val start: Long, val stop: Long, val title: String,
        val sub: String?, val desc: String?, val cat: String?, val ep: String?, val icon: String?,
    )

    private val prefixRe = Regex("", RegexOption.IGNORE_CASE)
    private val qualityRe = Regex("", RegexOption.IGNORE_CASE)

    /**
     * Lower-cased letters and digits of [name] once prefix and quality markers
     * are removed.
     */
    fun normalize(name: String): String {
        var s = prefixRe.replace(name, "")
        s = qualityRe.replace(s, "")
        /**
         * After both removals, anything that is not a letter or digit is dropped, so remaining
         * text "Sky News 24" becomes "skynews24". Both sides of a name match go through this
         * function.
         */
        return s.lowercase().filter { it.isLetterOrDigit() }
    }

    /**
     * XMLTV timestamp "20260731120000 +0300" -> unix seconds (timezone honoured).
     * [shiftMinutes] is added on top of the parsed time.
     */
    fun parseTime(raw: String?, shiftMinutes: Int): Long? {
        if (raw == null) return null
        val s = raw.trim()
        // Twelve characters are needed for the year-to-minute fields; seconds are optional and
        // become 0 when absent or not numeric.
        if (s.length < 12) return null
        fun num(i: Int, len: Int) = s.substring(i, i + len).toIntOrNull()
        val year = num(0, 4) ?: return null
        val month = num(4, 2) ?: return null
        val day = num(6, 2) ?: return null
        val hour = num(8, 2) ?: return null
        val min = num(10, 2) ?: return null
        val sec = if (s.length >= 14) (num(12, 2) ?: 0) else 0

        var offsetMin = 0
        // The sign must sit at index 12 or later, so it can only be taken from after the minute
        // digits. With no valid sign or unreadable digits, the time is read as UTC. Colons are
        // stripped, so "+03:00" and "+0300" both yield 180 minutes.
        val signIdx = maxOf(s.lastIndexOf('+'), s.lastIndexOf('-'))
        if (signIdx >= 12) {
            val digits = s.substring(signIdx + 1).replace(":", "")
            val hh = digits.take(2).toIntOrNull()
            val mm = digits.drop(2).take(2).toIntOrNull()
            if (hh != null && mm != null) {
                offsetMin = (hh * 60 + mm) * (if (s[signIdx] == '-') -1 else 1)
            }
        }
        // Any out-of-range field rejects the whole timestamp before the Calendar is touched.
        if (month !in 1..12 || day !in 1..31 || hour > 23 || min > 59) return null

        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal.clear()
        cal.set(year, month - 1, day, hour, min, sec.coerceAtMost(59))
        // The fields are read as UTC and the offset is then subtracted. A local 12:00 at +0300
        // gives 09:00 UTC, which is 180 * 60 = 10800 seconds earlier, and a shiftMinutes of 30
        // then adds 1800 seconds.
        return (cal.timeInMillis / 1000) - offsetMin * 60L + shiftMinutes * 60L
    }

    /** Episode label from the 0-based season and episode parts of an episode number. */
    private fun episodeFromNs(ns: String?): String? {
        if (ns == null) return null
        // Takes the leading integer of a part, or null if the part is absent or not a number.
        fun first(part: String?) = part?.split(*charArrayOf())?.firstOrNull()?.trim()?.toIntOrNull()
        val parts = ns.split(*charArrayOf())
        // Both numbers are 0-based in the source and become 1-based here, so a season part of 2
        // yields 3.
        val season = first(parts.getOrNull(0))?.plus(1)
        val ep = first(parts.getOrNull(1))?.plus(1)
        // When only one number is readable, the label is built from that one alone; with neither,
        // this path gives no label.
        if (season == null && ep == null) return null
        return when {
            season == null -> "" + ep
            ep == null -> "" + season
            else -> "" + season + "" + ep
        }
    }

    /**
     * Reads only the first two bytes and compares them with the gzip magic 0x1f 0x8b. A file
     * shorter than two bytes counts as plain XML. This stream is separate from the one that is
     * parsed.
     */
    private fun isGzip(file: File): Boolean = file.inputStream().use {
        val b = ByteArray(2)
        it.read(b) == 2 && b[0] == 0x1f.toByte() && b[1] == 0x8b.toByte()
    }

    /** Parse [file] (gzip or plain XML) and import matched channels/programmes. */
    fun import(
        file: File,
        db: Db,
        from: Long,
        to: Long,
        shiftMinutes: Int,
        progress: (String) -> Unit,
    ): Result {
        // Keys already assigned to app channels. Programmes and <channel> info are kept only for
        // these keys, and matchByName adds to this set during parsing.
        val wanted = db.read { c ->
            query(c, "SELECT DISTINCT epg_key FROM channels WHERE epg_key IS NOT NULL AND epg_key <> ''") { it.getText(0) }
        }.toHashSet()
        // Maps epg_key to its epg_channels id. It is extended by the upsert in flush and by idFor,
        // so each key resolves to one row id per import.
        val epgIds = db.read { c ->
            query(c, "SELECT epg_key, id FROM epg_channels") { Pair(it.getText(0), it.getLong(1)) }
        }.toMap(HashMap())

        // Buffered <channel> info (info blocks may arrive after their programmes).
        val channelBuf = HashMap<String, Pair<String?, String?>>()
        // Incremented once per buffered wanted <channel>, including entries promoted from
        // otherInfo by a name match.
        var channelsFound = 0
        // Normalized display-name -> xmltv channel key, used for channels without an epg_key.
        val nameToKey = HashMap<String, String>()
        // <channel> info of keys not wanted yet, kept for channels matched by name.
        val otherInfo = HashMap<String, Pair<String?, String?>>()
        // Set at the start of matchByName so the fallback runs at most once, even when there is
        // nothing to match.
        var nameFallbackApplied = false
        var matched = 0
        val now = now()
        // Per-channel earliest kept programme start for channels with catch-up;
        // loaded when the first programme is reached.
        var catchupFrom: Map<String, Long> = emptyMap()
        // Per-channel start below which stored rows were already cleared for
        // replacement (Long.MIN_VALUE once the whole channel was cleared).
        val cutoffBy = HashMap<Long, Long>()

        val buf = ArrayList<Prog>(4000)
        var programs = 0

        // Gives an epg_key to each channel that lacks one, by looking up its normalized name in
        // nameToKey, all in one transaction. Each matched key joins wanted, and its buffered info
        // moves from otherInfo to channelBuf so flush upserts it.
        fun matchByName() {
            nameFallbackApplied = true
            if (nameToKey.isEmpty()) return
            val unmatched = db.read { c ->
                query(c, "SELECT id, name FROM channels WHERE epg_key IS NULL OR epg_key = ''") {
                    Pair(it.getLong(0), it.getText(1))
                }
            }
            // Channels whose normalized name was not seen before this call stay unmapped.
            val matches = unmatched.mapNotNull { (chId, name) ->
                nameToKey[normalize(name)]?.let { chId to it }
            }
            if (matches.isEmpty()) return
            db.write { c ->
                c.execSQL("BEGIN IMMEDIATE")
                try {
                    for ((chId, key) in matches) {
                        exec(c, "UPDATE channels SET epg_key = ?1 WHERE id = ?2", key, chId)
                        wanted.add(key)
                        // remove returns null for a key already promoted for an earlier channel in
                        // this loop, so a key shared by several channels is counted once.
                        otherInfo.remove(key)?.let { channelBuf[key] = it; channelsFound++ }
                    }
                    c.execSQL("COMMIT")
                } catch (e: Throwable) { runCatching { c.execSQL("ROLLBACK") }; throw e }
            }
            matched = matches.size
        }

        fun flush() {
            // Returns without opening a transaction when no programmes and no channel info are
            // pending.
            if (buf.isEmpty() && channelBuf.isEmpty()) return
            db.write { c ->
                c.execSQL("BEGIN IMMEDIATE")
                try {
                    c.prepare(
                        "INSERT INTO epg_channels (epg_key, name, icon) VALUES (?1, ?2, ?3) " +
                        "ON CONFLICT(epg_key) DO UPDATE SET name = COALESCE(excluded.name, name), " +
                        "icon = COALESCE(excluded.icon, icon) RETURNING id"
                    ).use { upsert ->
                        for ((key, meta) in channelBuf) {
                            // The prepared statement is reused for every row, so it is reset and
                            // its bindings cleared before rebinding. A null name or icon keeps the
                            // stored value through COALESCE.
                            upsert.reset(); upsert.clearBindings()
                            upsert.bindText(1, key)
                            meta.first?.let { upsert.bindText(2, it) } ?: upsert.bindNull(2)
                            meta.second?.let { upsert.bindText(3, it) } ?: upsert.bindNull(3)
                            upsert.step()
                            // RETURNING id yields the row id for new and existing keys alike,
                            // keeping epgIds current for the programme loop below.
                            epgIds[key] = upsert.getLong(0)
                        }
                        channelBuf.clear()
                        // Before rows of a channel are inserted for the first time in
                        // this import, or with an earlier start than seen so far, the
                        // stored rows they replace are deleted.
                        c.prepare(
                            "DELETE FROM programs WHERE epg_channel = ?1 AND start < ?2 AND stop > ?3"
                        ).use { del ->
                            c.prepare(
                                "INSERT OR REPLACE INTO programs (epg_channel, start, stop, title, subtitle, descr, category, episode, icon) " +
                                "VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9)"
                            ).use { upsertProg ->
                                for (p in buf) {
                                    // A key that has programmes but no buffered <channel> gets a
                                    // bare epg_channels row through the same upsert statement.
                                    val chId = idFor(epgIds, upsert, p.key)
                                    val existing = cutoffBy[chId]
                                    // cutoffBy holds the smallest start inserted so far for the
                                    // channel. Rows written earlier in this import therefore start
                                    // at or after it, and the delete below, limited to start <
                                    // cutoff, reaches only stored rows.
                                    if (existing == null || p.start < existing) {
                                        val keepCatchup = p.key in catchupFrom
                                        del.reset()
                                        del.bindLong(1, chId)
                                        // Take a catch-up channel. A first programme at start 1000
                                        // binds MAX_VALUE and 1000, which removes every stored row
                                        // ending after 1000. A later programme at 500 binds 1000
                                        // and 500, which removes stored rows starting before 1000
                                        // and ending after 500.
                                        del.bindLong(2, existing ?: Long.MAX_VALUE)
                                        // Catch-up channels keep rows that ended before the
                                        // incoming start; other channels are cleared fully.
                                        del.bindLong(3, if (keepCatchup) p.start else Long.MIN_VALUE)
                                        del.step()
                                        // For channels without catch-up the floor becomes
                                        // MIN_VALUE; no start is below it, so the channel is not
                                        // cleared again during this import.
                                        cutoffBy[chId] = if (keepCatchup) p.start else Long.MIN_VALUE
                                    }
                                    upsertProg.reset(); upsertProg.clearBindings()
                                    upsertProg.bindAll(chId, p.start, p.stop, p.title, p.sub, p.desc, p.cat, p.ep, p.icon)
                                    upsertProg.step()
                                }
                            }
                        }
                    }
                    c.execSQL("COMMIT")
                } catch (e: Throwable) { runCatching { c.execSQL("ROLLBACK") }; throw e }
            }
            // Counted only after COMMIT; a failing batch throws before the buffer is counted or
            // cleared.
            programs += buf.size
            buf.clear()
        }

        // The title index and title list are emptied before the bulk inserts, so those inserts do
        // not maintain them; both are rebuilt at the end.
        db.write { c ->
            exec(c, "DROP INDEX IF EXISTS ix_programs_title")
            exec(c, "DELETE FROM epg_titles") // full rebuild happens after import
        }
        FileInputStream(file).let { raw ->
            val stream = try {
                // If the gzip header cannot be read, the raw stream is closed here, since the use
                // block below does not own it yet.
                if (isGzip(file)) GZIPInputStream(raw.buffered(65536), 65536) else raw.buffered(65536)
            } catch (e: IOException) { raw.close(); throw e }
            stream.use { input ->
                val p = Xml.newPullParser()
                p.setFeature("", false)
                p.setInput(input, null)

                var event = p.eventType
                while (event != XmlPullParser.END_DOCUMENT) {
                    // Only direct children of the root are handled. readChildren or skip consumes
                    // each one fully, so p.next() resumes after its end tag.
                    if (event == XmlPullParser.START_TAG && p.depth == 2) {
                        when (p.name) {
                            "channel" -> {
                                // Keys are trimmed and lower-cased the same way as programme
                                // channel attributes, so the two compare directly.
                                val key = (p.getAttributeValue(null, "") ?: "").trim().lowercase()
                                var displayName: String? = null
                                var icon: String? = null
                                readChildren(p) { tag ->
                                    when (tag) {
                                        "display-name" -> {
                                            val name = safeText(p)
                                            if (displayName == null) displayName = name.clean()
                                            val norm = normalize(name)
                                            // Every display-name is registered, not just the
                                            // first. putIfAbsent keeps the first channel that
                                            // claims a normalized name.
                                            if (key.isNotEmpty() && norm.isNotEmpty()) nameToKey.putIfAbsent(norm, key)
                                        }
                                        "icon" -> {
                                            if (icon == null) icon = p.getAttributeValue(null, "src").clean()
                                            skip(p)
                                        }
                                        else -> skip(p)
                                    }
                                }
                                // Info for unwanted keys is set aside, because matchByName may
                                // later make the key wanted.
                                if (key.isNotEmpty() && key in wanted) {
                                    channelBuf[key] = displayName to icon
                                    channelsFound++
                                } else if (key.isNotEmpty()) otherInfo[key] = displayName to icon
                            }
                            "programme" -> {
                                // At the first programme: match unmapped channels by name
                                // and load the catch-up windows.
                                if (!nameFallbackApplied) {
                                    // Runs before the first programme is filtered, so name-matched
                                    // channels pass the wanted check and get their catch-up floor.
                                    matchByName()
                                    catchupFrom = catchupWindows(db, from, now)
                                }
                                val id = (p.getAttributeValue(null, "channel") ?: "").trim().lowercase()
                                val start = parseTime(p.getAttributeValue(null, "start"), shiftMinutes)
                                val stop = parseTime(p.getAttributeValue(null, "stop"), shiftMinutes)
                                val keepFrom = catchupFrom[id] ?: from
                                // A programme is kept only if both times parse, it has positive
                                // length, and it overlaps keepFrom..to. With keepFrom 100 and to
                                // 200, a programme from 50 to 120 is kept and one from 200 to 260
                                // is not.
                                if (id in wanted && start != null && stop != null &&
                                    stop > start && stop > keepFrom && start < to
                                ) {
                                    var title: String? = null
                                    var sub: String? = null
                                    var desc: String? = null
                                    var cat: String? = null
                                    var epOnscreen: String? = null
                                    var epNs: String? = null
                                    var icon: String? = null
                                    readChildren(p) { tag ->
                                        when (tag) {
                                            "title" -> { val s = safeText(p).clean(); if (title == null) title = s }
                                            "sub-title" -> { val s = safeText(p).clean(); if (sub == null) sub = s }
                                            "desc" -> { val s = safeText(p).clean(); if (desc == null) desc = s }
                                            "category" -> { val s = safeText(p).clean(); if (cat == null) cat = s }
                                            "icon" -> { if (icon == null) icon = p.getAttributeValue(null, "src").clean(); skip(p) }
                                            "episode-num" -> {
                                                val system = p.getAttributeValue(null, "system")
                                                val text = safeText(p).clean()
                                                // An onscreen number wins; the other system is used
                                                // through episodeFromNs only when no onscreen text
                                                // was read.
                                                if (system == "onscreen" && epOnscreen == null) epOnscreen = text
                                                else if (system == "" && epNs == null) epNs = text
                                            }
                                            else -> skip(p)
                                        }
                                    }
                                    buf.add(Prog(id, start, stop, title ?: "(untitled)", sub, desc, cat,
                                        epOnscreen ?: episodeFromNs(epNs), icon))
                                    // Batches of 3000 bound memory. Progress is reported after the
                                    // flush, so the count includes this batch.
                                    if (buf.size >= 3000) {
                                        flush()
                                        progress(String.format("", programs) + " programmes")
                                    }
                                } else {
                                    skip(p)
                                }
                            }
                            else -> skip(p)
                        }
                    }
                    event = p.next()
                }
            }
        }
        // A file with no programmes still gets the name fallback, using every <channel> seen.
        if (!nameFallbackApplied) matchByName()
        // Writes the last partial batch and any unflushed channel info. The purge that follows
        // deletes rows ending before from unless they end within the channel's catch-up days of
        // now, capped at MAX_CATCHUP_DAYS. With no linked channel, COALESCE makes the window 0.
        // For example, 7 catch-up days keep rows ending after now - 604800.
        flush()

        // Drop programmes that ended before [from], except those still inside their
        // channel's catch-up window (capped at MAX_CATCHUP_DAYS).
        db.write { c ->
            exec(c,
                "DELETE FROM programs WHERE stop < ?1 AND stop < ?2 - 86400 * " +
                    "COALESCE((SELECT MIN(MAX(ch.catchup_days), ?3) " +
                    "FROM epg_channels e JOIN channels ch ON ch.epg_key = e.epg_key " +
                    "WHERE e.id = programs.epg_channel), 0)",
                from, now, MAX_CATCHUP_DAYS)
        }
        // Rebuild the title index and title list dropped before parsing.
        db.write { c ->
            c.execSQL("BEGIN IMMEDIATE")
            // Index creation and title copy share one transaction, so a failure leaves neither
            // half done; INSERT OR IGNORE skips titles already present.
            try {
                exec(c, "CREATE INDEX IF NOT EXISTS ix_programs_title ON programs (title)")
                exec(c, "INSERT OR IGNORE INTO epg_titles SELECT DISTINCT title FROM programs")
                c.execSQL("COMMIT")
            } catch (e: Throwable) {
                runCatching { c.execSQL("ROLLBACK") }
                throw e
            }
        }
        return Result(channelsFound, programs, matched)
    }

    /**
     * Per-epg_key retention floor for channels with catch-up. When several
     * channels share one epg_key the largest catch-up window wins.
     */
    private fun catchupWindows(db: Db, from: Long, now: Long): Map<String, Long> = db.read { c ->
        query(c, "SELECT epg_key, MAX(catchup_days) FROM channels " +
            "WHERE catchup_days > 0 AND epg_key IS NOT NULL AND epg_key <> '' GROUP BY epg_key") {
            // The floor is the earlier of from and now minus the capped window. With from = now -
            // 86400 and 3 catch-up days, the floor is now - 259200; a 30-day window is capped at
            // 14, giving now - 1209600.
            it.getText(0) to minOf(from, now - it.getLong(1).coerceAtMost(MAX_CATCHUP_DAYS.toLong()) * 86400)
        }.toMap()
    }

    /** Max catch-up window the client honours. */
    const val MAX_CATCHUP_DAYS = 14

    /**
     * Returns the cached id for key, or else creates or finds the row through ins, the upsert
     * prepared in flush, and caches it. It binds a null name and icon, so COALESCE keeps existing
     * values.
     */
    private fun idFor(
        cache: HashMap<String, Long>,
        ins: SQLiteStatement,
        key: String,
    ): Long {
        cache[key]?.let { return it }
        ins.reset(); ins.clearBindings()
        ins.bindText(1, key); ins.bindNull(2); ins.bindNull(3)
        ins.step()
        val id = ins.getLong(0)
        cache[key] = id
        return id
    }

    private inline fun readChildren(p: XmlPullParser, block: (String) -> Unit) {
        // Depth of the parent start tag; the END_TAG seen back at this depth is its own end tag.
        val depth = p.depth
        while (true) {
            val event = p.next()
            if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && p.depth == depth)) break
            // block receives only direct children and consumes each one; any grandchildren it
            // leaves unread fail the depth check and are passed over.
            if (event == XmlPullParser.START_TAG && p.depth == depth + 1) block(p.name)
        }
    }

    /** Element text, or "" when it cannot be read (the element is skipped then). */
    private fun safeText(p: XmlPullParser): String = try {
        // nextText leaves the parser on the element's end tag, which readChildren then sees at the
        // child depth and ignores.
        p.nextText()
    } catch (_: Exception) {
        skip(p)
        ""
    }

    private fun skip(p: XmlPullParser) {
        // Has no effect unless the parser is on a start tag.
        if (p.eventType != XmlPullParser.START_TAG) return
        // Counts nesting from the current element: a start tag adds one, an end tag removes one,
        // and 0 means its own end tag was reached.
        var depth = 1
        while (depth > 0) {
            when (p.next()) {
                XmlPullParser.END_DOCUMENT -> return
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
            }
        }
    }
}
