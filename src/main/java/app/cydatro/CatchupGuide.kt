package app.cydatro

import android.util.Base64
import android.util.Log
import android.util.MalformedJsonException

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/** Fills the guide's past programmes for catch-up channels from the Xtream per-channel listings. */
class CatchupGuide(private val db: Db) {

    /**
     * The value is "filledAt:shift"; anything without exactly one colon or with a non-numeric part
     * reads as nothing stored.
     */
    private fun read(c: SQLiteConnection, sourceId: Long): Pair<Long, Int>? {
        val value = c.text("SELECT value FROM settings WHERE key = ?1", key(sourceId)) ?: return null
        val parts = value.split(':')
        if (parts.size != 2) return null
        return (parts[0].toLongOrNull() ?: return null) to (parts[1].toIntOrNull() ?: return null)
    }

    /**
     * Upsert, so each source keeps a single settings row under its key.
     */
    private fun write(c: SQLiteConnection, sourceId: Long, filledAt: Long, shift: Int) {
        c.exec(
            "INSERT INTO settings (key, value) VALUES (?1, ?2)" +
                " ON CONFLICT(key) DO UPDATE SET value = excluded.value",
            key(sourceId), "$filledAt:$shift",
        )
    }

    /** Drops the stored past programmes of the source when its guide shift changed since it was last noted. */
    fun dropPastIfShiftChanged(s: SourceRecord) = db.write {
        val stored = read(it, s.id)
        // A source seen for the first time has no stored pair, so it never matches and its shift
        // gets written below.
        if (stored?.second == s.epgShift) return@write
        if (stored != null) {
            // The first time this source is seen has nothing stored, so it has nothing to drop.
            it.exec(
                "DELETE FROM programs WHERE stop <= ?1" +
                    " AND epg_channel IN (" +
                    "SELECT e.id FROM epg_channels e JOIN channels ch ON ch.epg_key = e.epg_key" +
                    " WHERE ch.source_id = ?2)",
                now(), s.id,
            )
            Log.i("CydaTro", "Guide shift of source #${s.id} changed: stored past programmes dropped.")
        }
        // filledAt 0 means no complete fill yet, so the next fill is not held back by the refetch
        // interval.
        write(it, s.id, 0, s.epgShift)
    }

    /** Asks each channel short of its catch-up days for its listings, stopping when a channel
     *  fails to answer, the fill overruns its time budget or [stillThere] throws; does nothing
     *  within the refetch interval of the last complete fill. Returns the programmes added. */
    fun fill(s: SourceRecord, client: XtreamClient, stillThere: () -> Unit, progress: (String) -> Unit): Int {
        val starts = now()
        val last = db.read { read(it, s.id) }
        // Within 7 days of the last complete fill the source is not asked at all.
        if (last != null && starts - last.first < FILL_EVERY_SECONDS) return 0

        val channels = db.read { c -> channelsShortOfPast(c, s.id, starts) }
        if (channels.isEmpty()) return 0

        val clockStarts = System.currentTimeMillis()
        var asked = 0
        var added = 0
        var empty = 0
        var complete = true
        for (channel in channels) {
            // Called before each request so that a throw here ends the fill with nothing recorded
            // as complete.
            stillThere()
            if (System.currentTimeMillis() - clockStarts > FILL_TIME_BUDGET_MS) {
                complete = false
                break
            }
            progress("Filling the catch-up guide… ${asked + 1} of ${channels.size}")
            val listings = try {
                readListings(client, channel.ext, s.epgShift, starts)
            } catch (e: SourceException) {
                // This server does not answer the per-channel listing — nothing here will.
                Log.i("CydaTro", "No per-channel guide on source #${s.id}: ${e.message}")
                // Breaking here leaves complete true, so a server without per-channel listings is
                // not asked again within the refetch interval.
                break
            } catch (e: MalformedJsonException) {
                Log.i("CydaTro", "No per-channel guide on source #${s.id}: not an Xtream answer")
                break
            } catch (e: IllegalStateException) {
                // The answer could not be read as JSON either.
                Log.i("CydaTro", "No per-channel guide on source #${s.id}: not an Xtream answer")
                break
            } catch (e: IOException) {
                // A failed connection, not an answer: the fill stays incomplete so it is tried again.
                Log.i("CydaTro", "Catch-up guide fill for source #${s.id} stopped: ${e.message}")
                complete = false
                break
            }
            asked++
            val retained = storePast(channel.guide, listings, starts - channel.days * 86400L, starts)
            added += retained
            // Counts consecutive channels that added nothing; any addition resets it.
            empty = if (retained > 0) 0 else empty + 1
            // A run of channels that all answer with nothing, and nothing added yet:
            // retry on the refetch interval.
            if (empty >= FILL_GIVE_UP_AFTER && added == 0) break
            Thread.sleep(FILL_PAUSE_MS)
        }
        // Only a complete fill records its time; a fill stopped by the budget or a failed
        // connection is tried again on the next call.
        if (complete) db.write { write(it, s.id, now(), s.epgShift) }
        Log.i("CydaTro",
            "Catch-up guide fill for source #${s.id}: asked about $asked of ${channels.size} channels, $added programmes added")
        return added
    }

    /** Channels whose past coverage in the guide falls short of their catch-up days. */
    private fun channelsShortOfPast(c: SQLiteConnection, sourceId: Long, starts: Long): List<Channel> {
        // Channels sharing one guide channel count once, with the largest catch-up days capped at
        // 14: days 3 and 21 give 14.
        val candidates = c.query(
            "SELECT ch.ext_id, e.id, MIN(MAX(ch.catchup_days), ?2)" +
                " FROM channels ch JOIN epg_channels e ON e.epg_key = ch.epg_key" +
                " WHERE ch.source_id = ?1 AND ch.catchup_days > 0 GROUP BY e.id",
            sourceId, Xmltv.MAX_CATCHUP_DAYS,
        ) { Channel(it.getText(0), it.getLong(1), it.getLong(2).toInt()) }
        // Coverage is the stored time clipped to the window: for 7 days the window is 604800 s,
        // and under 483840 s (80%) the channel is asked.
        return candidates.filter { channel ->
            val have = c.long(
                "SELECT COALESCE(SUM(MIN(stop, ?3) - MAX(start, ?2)), 0) FROM programs" +
                    " WHERE epg_channel = ?1 AND stop > ?2 AND start < ?3",
                channel.guide, starts - channel.days * 86400L, starts,
            ) ?: 0L
            have < channel.days * 86400L * FILL_BELOW_COVER
        }
    }

    /** A programme read from a per-channel listing. */
    private class Past(val start: Long, val stop: Long, val title: String, val desc: String?)

    private class Channel(val ext: String, val guide: Long, val days: Int)

    private fun readListings(client: XtreamClient, ext: String, shiftMinutes: Int, starts: Long): List<Past> {
        val out = mutableListOf<Past>()
        client.epgListings(ext) { rec ->
            val start = rec.l("start_timestamp") ?: return@epgListings
            val stop = rec.l("stop_timestamp") ?: return@epgListings
            if (stop <= start) return@epgListings
            // Shift is in minutes and moves both ends: 60 gives 3600 s.
            val shift = shiftMinutes * 60L
            // Programmes not over yet keep only their times.
            out += if (stop + shift > starts) Past(start + shift, stop + shift, "", null)
            else Past(start + shift, stop + shift, fromBase64(rec["title"]) ?: "(untitled)", fromBase64(rec["description"]))
        }
        /**
         * Sorted by start, which the single forward pass in agreesWithStored needs.
         */
        out.sortBy { it.start }
        return out
    }

    /** Xtream carries UTF-8 text as base64 per field; text that does not decode is kept as it is. */
    private fun fromBase64(raw: String?): String? {
        val cleaned = clean(raw) ?: return null
        return try {
            val bytes = Base64.decode(cleaned, Base64.DEFAULT)
            // REPORT makes invalid UTF-8 throw instead of yielding replacement characters, so such
            // bytes fall back to the raw text.
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            clean(decoder.decode(ByteBuffer.wrap(bytes)).toString())
        } catch (e: IllegalArgumentException) {
            // Not base64 after all.
            cleaned
        } catch (e: CharacterCodingException) {
            // It is base64, but not text.
            cleaned
        }
    }

    /** Whether the listing agrees with what the guide already carries for the channel: of the
     *  listed programmes starting inside a stored one, at least half must start with it. */
    private fun agreesWithStored(c: SQLiteConnection, guide: Long, rows: List<Past>): Boolean {
        val held = c.query(
            "SELECT start, stop FROM programs WHERE epg_channel = ?1 ORDER BY start", guide,
        ) { it.getLong(0) to it.getLong(1) }
        var idx = 0
        var checked = 0
        var recorded = 0
        for (row in rows) {
            // Both lists are ordered by start, so idx only moves forward; stored programmes ending
            // by this row's start are passed over.
            while (idx < held.size && held[idx].second <= row.start) idx++
            if (idx == held.size) break
            // A row starting in a gap between stored programmes is not compared.
            if (held[idx].first > row.start) continue
            checked++
            if (held[idx].first == row.start) recorded++
        }
        // With nothing to compare, as on an empty guide, the listing is accepted.
        if (checked == 0) return true
        // Three checked with two matching starts passes (4 >= 3); with one it fails (2 < 3).
        return recorded * 2 >= checked
    }

    /** Stores the listing's programmes that ended after [from] and by [starts], skipping any
     *  that overlap one already stored, and notes their titles. Returns the programmes added. */
    private fun storePast(guide: Long, rows: List<Past>, from: Long, starts: Long): Int = db.write { c ->
        if (!agreesWithStored(c, guide, rows)) return@write 0
        var stored = 0
        // IMMEDIATE takes the write lock before any insert, so all rows of the listing land in one
        // transaction.
        c.execSQL("BEGIN IMMEDIATE")
        try {
            // Only stored programmes starting at most a day before the row count as overlaps;
            // RETURNING yields a row only when one was inserted.
            c.prepare(
                "INSERT OR IGNORE INTO programs (epg_channel, start, stop, title, descr)" +
                    " SELECT ?1, ?2, ?3, ?4, ?5" +
                    " WHERE NOT EXISTS (" +
                    "SELECT 1 FROM programs x WHERE x.epg_channel = ?1" +
                    " AND x.start >= ?2 - 86400 AND x.start < ?3 AND x.stop > ?2)" +
                    " RETURNING 1",
            ).use { insert ->
                c.prepare("INSERT OR IGNORE INTO epg_titles (title) VALUES (?1)").use { note ->
                    for (row in rows) {
                        // Keeps programmes ending after from and by starts.
                        if (row.stop > starts || row.stop <= from) continue
                        insert.reset(); insert.clearBindings()
                        insert.bindAll(guide, row.start, row.stop, row.title, row.desc)
                        // step() is true only for an inserted row, so skipped and ignored rows are
                        // neither counted nor have their titles noted.
                        if (insert.step()) {
                            stored++
                            note.reset()
                            note.bindText(1, row.title)
                            note.step()
                        }
                    }
                }
            }
            c.execSQL("COMMIT")
        } catch (e: Throwable) {
            // A failed body must not leave the transaction open.
            try { c.execSQL("ROLLBACK") } catch (e2: Throwable) {}
            throw e
        }
        stored
    }


    companion object {
        /** How long a complete fill holds before the source is asked again. */
        private const val FILL_EVERY_SECONDS = 7 * 24 * 3600L
        /** Share of the catch-up days covered that counts as filled. */
        private const val FILL_BELOW_COVER = 0.8
        /** Pause between per-channel requests. */
        private const val FILL_PAUSE_MS = 250L
        /** Longest a single fill may run. */
        private const val FILL_TIME_BUDGET_MS = 5 * 60_000L
        /** Consecutive channels adding nothing, with nothing added yet, before the fill gives up. */
        private const val FILL_GIVE_UP_AFTER = 5

        fun key(sourceId: Long) = "catchupGuide:$sourceId"
    }
}
