package app.cydatro

import android.util.JsonWriter
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import java.io.IOException
import java.io.StringWriter

/** Movie/series history + user-curated marks + finding a channel on the user's other sources. */
class Library(private val db: Db) {

    private class Item(
        val kind: String,             // movie | series | episode
        val id: Long,
        val ep: String?,
        val title: String,
        val sub: String?,
        val img: String?,
        val pos: Double,
        val dur: Double,
        val at: Long
    )

    /**
     * The column name is pasted into the SQL, so only pass a fixed column name here.
     */
    private fun notAdult(hideAdult: Boolean, col: String): String =
        if (hideAdult) "AND NOT EXISTS (SELECT 1 FROM categories ac WHERE ac.id = $col AND ac.adult = 1) " else ""

    /**
     * Movies and series the user is part-way through: a resume position past 30s and not
     * near the end. A series lists its most recently watched episode (the one to resume),
     * or, once that one is finished, the next episode to watch.
     */
    @Throws(IOException::class)
    fun continueWatching(limit: Int, hideAdult: Boolean = false): String {
        // A "cleared" finished row is backdated by 31 days, one more than this window, so it drops
        // out of the next-episode offer.
        val cutoff = now() - 30L * 86400   // only offer a next episode for things watched in the last 30 days

        val rows = db.read { c ->
            val movies = query(
                c,
                // A movie from a source the user doesn't show doesn't count.
                "SELECT m.id, m.name, COALESCE(h.image, m.poster), h.position, h.duration, h.watched_at " +
                    "FROM history h " +
                    "JOIN movies m ON m.source_id = h.source_id AND m.ext_id = h.ext_id " +
                    "JOIN sources src ON src.id = m.source_id AND ${shownIn("src")} " +
                    "WHERE h.kind = 'movie' AND h.position > 30 AND (h.duration <= 0 OR h.position < h.duration * 0.95) " +
                    // Hide movies in an adult category too, if the user wants that filter on.
                    notAdult(hideAdult, "m.category_id") +
                    "ORDER BY h.watched_at DESC LIMIT ?1",
                limit,
            ) { Item("movie", it.getLong(0), null, it.getText(1), null, it.str(2), it.dbl(3), it.dbl(4), it.getLong(5)) }

            val series = query(
                c,
                "SELECT s.id, h.ext_id, s.name, h.title, COALESCE(s.poster, h.image), h.position, h.duration, h.watched_at " +
                    "FROM history h " +
                    "JOIN series s ON s.source_id = h.source_id AND s.ext_id = h.parent_ext_id " +
                    "JOIN sources src ON src.id = s.source_id AND ${shownIn("src")} " +
                    // the most recently watched episode of each series
                    "WHERE h.kind = 'episode' AND h.watched_at = (SELECT MAX(x.watched_at) FROM history x " +
                    "  WHERE x.kind = 'episode' AND x.source_id = h.source_id AND x.parent_ext_id = h.parent_ext_id) " +
                    notAdult(hideAdult, "s.category_id") +
                    "ORDER BY h.watched_at DESC LIMIT ?1",
                limit,
            ) { r ->
                val pos = r.dbl(5); val dur = r.dbl(6); val at = r.getLong(7)
                // The same 0.92 threshold as FINISHED, so a "cleared" row and this check agree on
                // what counts as finished. Movies use their own 0.95 cutoff above.
                val finished = dur > 0 && pos >= dur * 0.92
                when {
                    // A finished episode still has its own id in episodeId. The resume point is
                    // zeroed because the next episode starts from the beginning.
                    finished && at >= cutoff -> Item("series", r.getLong(0), r.getText(1), r.getText(2), "Next episode", r.str(4), 0.0, 0.0, at)
                    !finished && pos > 30 -> Item("episode", r.getLong(0), r.getText(1), r.getText(2), r.str(3), r.str(4), pos, dur, at)
                    else -> null   // finished too long ago, or barely started
                }
            }.filterNotNull()

            // Each query is already capped at limit and ordered by watched_at, so the newest limit
            // rows of the merged list are the true newest overall.
            movies + series
        }.sortedByDescending { it.at }.take(limit)

        val out = StringWriter()
        val w = JsonWriter(out)
        w.beginArray()
        for (item in rows) {
            w.beginObject()
            w.f("kind", item.kind); w.f("id", item.id); w.f("episodeId", item.ep); w.f("title", item.title)
            w.f("subtitle", item.sub); w.f("img", item.img); w.f("position", item.pos); w.f("duration", item.dur)
            w.f("watchedAt", item.at)
            w.endObject()
        }
        w.endArray()
        w.flush()
        return out.toString()
    }

    /**
     * Curate one item — a movie, a series, or a set of episodes of the series `id`.
     * The user controls the watched state explicitly:
     *   watched   → flip it on and keep it pinned in Watch history.
     *   unwatched → remove it from Watch history and take it off Continue Watching.
     *   cleared   → reset the resume point of an existing history row.
     * A series can only be removed — there is no whole-series "watched" flip.
     */
    fun mark(kind: String, id: Long, episodeIds: List<String>?, state: String): Boolean {
        // The state is checked before any lookup, so an unknown state throws even when the id
        // doesn't exist.
        if (state != "watched" && state != "unwatched" && state != "cleared") {
            throw IllegalArgumentException("Unknown state.")
        }
        when (kind) {
            "movie" -> {
                val m = db.read { c ->
                    query(c, "SELECT source_id, ext_id, name, poster FROM movies WHERE id = ?1", id) { r ->
                        arrayOf<Any?>(r.getLong(0), r.getText(1), r.getText(2), r.str(3))
                    }.firstOrNull()
                } ?: return false
                db.write { c -> apply(c, "movie", m[0] as Long, m[1] as String, null, m[2] as String, m[3] as String?, state, now()) }
                return true
            }
            "series" -> {
                // This is checked before the lookup, so a bad state throws even for an unknown
                // series.
                if (state != "unwatched") {
                    throw IllegalArgumentException("A series can only be removed from the history.")
                }
                val s = db.read { c ->
                    query(c, "SELECT source_id, ext_id FROM series WHERE id = ?1", id) { r -> r.getLong(0) to r.getText(1) }.firstOrNull()
                } ?: return false
                db.write {
                    it.exec(
                        "DELETE FROM history WHERE kind = 'episode' AND source_id = ?1 AND parent_ext_id = ?2",
                        s.first, s.second,
                    )
                }
                return true
            }
            "episode" -> {
                val s = db.read { c ->
                    query(c, "SELECT source_id, ext_id, poster FROM series WHERE id = ?1", id) { r ->
                        Triple(r.getLong(0), r.getText(1), r.str(2))
                    }.firstOrNull()
                } ?: return false
                // A null list is treated as empty, so nothing changes but the call still returns
                // true.
                val eps = (episodeIds ?: emptyList()).filter { it.isNotBlank() }
                val t = now()
                // All-or-nothing: an error mid-list shouldn't leave a partial batch applied.
                db.write { c ->
                    c.execSQL("BEGIN IMMEDIATE")
                    try {
                        // Each episode gets its own second, counting up to t, so the last id in
                        // the list becomes the series' most recent episode and no two share a
                        // watched_at. With three ids at t = 1000 they get 998, 999 and 1000.
                        eps.forEachIndexed { i, eid ->
                            apply(c, "episode", s.first, eid, s.second, null, s.third, state, t - eps.size + 1 + i)
                        }
                        c.execSQL("COMMIT")
                    } catch (e: Throwable) {
                        // A failing ROLLBACK is swallowed so the original error is the one
                        // rethrown.
                        runCatching { c.execSQL("ROLLBACK") }
                        throw e
                    }
                }
                return true
            }
            else -> throw IllegalArgumentException("Unknown kind.")
        }
    }

    private fun apply(
        c: SQLiteConnection, kind: String, src: Long, ext: String,
        parent: String?, title: String?, image: String?, state: String, at: Long,
    ) {
        when (state) {
            // Flip watched on and pin it in Watch history. Position and duration are
            // 1/1 rather than 0/0 so the row counts as finished.
            "watched" -> c.exec(
                """INSERT INTO history (kind, source_id, ext_id, title, image, parent_ext_id, position, duration, watched_at)
                   VALUES (?1, ?2, ?3, ?4, ?5, ?6, 1, 1, ?7)
                   ON CONFLICT(kind, source_id, ext_id) DO UPDATE SET
                     position = CASE WHEN duration > 0 THEN duration ELSE 1 END,
                     duration = CASE WHEN duration > 0 THEN duration ELSE 1 END,
                     watched_at = ?7""",
                kind, src, ext, title, image, parent, at,
            )
            // Reset the resume point of an unfinished row; a finished one is backdated by
            // 31 days instead. Only updates, so no entry is created where none existed.
            "cleared" -> c.exec(
                """UPDATE history
                   SET position = CASE WHEN $FINISHED THEN position ELSE 0 END,
                       watched_at = CASE WHEN $FINISHED THEN watched_at - 31 * 86400 ELSE watched_at END
                   WHERE kind = ?1 AND source_id = ?2 AND ext_id = ?3""",
                kind, src, ext,
            )
            // Remove from Watch history completely and off Continue Watching (its progress row).
            "unwatched" -> c.exec("DELETE FROM history WHERE kind = ?1 AND source_id = ?2 AND ext_id = ?3", kind, src, ext)
        }
    }

    /** A channel that may be another version of the same channel; its quality is read from the name. */
    private class ChannelVersion(
        val id: Long, val num: Int, val name: String, val logo: String?,
        val catchup: Int, val fav: Boolean, val epg: Boolean, val cat: Long?, val group: String?,
    ) {
        val quality = qualityOf(name)
    }

    @Throws(IOException::class)
    fun versions(channelId: Long): String {
        // An unknown channel id yields an empty JSON array.
        val name = db.read { text(it, "SELECT name FROM channels WHERE id = ?1", channelId) } ?: return "[]"
        val key = versionKey(name)
        // Prefilter in SQL by the longest token of the folded name; quality words are
        // already stripped from it.
        val token = key.split(' ').maxByOrNull { it.length } ?: ""
        val pattern = likePattern(token)
        val candidates = db.read { c ->
            query(
                c,
                "SELECT ch.id, ch.num, ch.name, ch.logo, ch.catchup_days, " +
                    "f.ext_id IS NOT NULL, " +
                    // whether the channel has any guide data
                    "EXISTS (SELECT 1 FROM epg_channels ge JOIN programs gp ON gp.epg_channel = " +
                    "ge.id WHERE ge.epg_key = ch.epg_key), " +
                    "ch.category_id, cat.name " +
                    "FROM channels ch JOIN sources s ON s.id = ch.source_id AND ${shownIn("s")} " +
                    "JOIN categories cat ON cat.id = ch.category_id " +
                    "LEFT JOIN hidden_categories hc ON hc.source_id = cat.source_id AND hc.kind = cat.kind AND hc.ext_id = cat.ext_id " +
                    "LEFT JOIN favorites f ON f.kind = 'live' AND f.source_id = ch.source_id AND f.ext_id = ch.ext_id " +
                    "WHERE (hc.ext_id IS NULL OR ch.id = ?1) AND (ch.id = ?1 OR ch.name LIKE ?2 ESCAPE '\\') LIMIT 2000",
                channelId, pattern,
            ) { r ->
                ChannelVersion(
                    r.getLong(0), r.lng(1).toInt(), r.getText(2), r.str(3), r.lng(4).toInt(),
                    r.bool(5), r.bool(6), r.lngN(7), r.str(8),
                )
            }
        }
        // An empty key would match every name whose key is also empty, so in that case only the
        // requested channel is kept.
        val keyed = candidates.filter { it.id == channelId || if (key.isNotEmpty()) versionKey(it.name) == key else false }
        val versions = keyed.sortedWith(
            compareByDescending<ChannelVersion> { rank(it.quality) }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name },
        )

        val out = StringWriter()
        val w = JsonWriter(out)
        w.beginArray()
        for (v in versions) {
            w.beginObject()
            w.f("id", v.id); w.f("num", v.num); w.f("name", v.name); w.f("logo", v.logo)
            w.f("catchup", v.catchup); w.f("fav", v.fav); w.f("epg", v.epg)
            w.f("cat", v.cat); w.f("quality", v.quality); w.f("group", v.group)
            w.endObject()
        }
        w.endArray()
        w.flush()
        return out.toString()
    }

    companion object {
        /** Progress the user has finished. */
        private const val FINISHED = "duration > 0 AND position >= duration * 0.92"

        /**
         * The name is lowercased before this runs. With this prefix, "UK| BBC One HD" becomes "bbc
         * one hd", and versionKey then folds it to "bbc one".
         */
        private val countryPrefix = Regex("^\\s*[\\[(|]?\\s*[a-z]{2,3}\\s*[\\])|:]+\\s*")
        private val bracketed = Regex("[\\[(][^\\])]*[\\])]")
        private val qualityWords = Regex(
            "\\b(uhd|fhd|hd|sd|4k|8k|hevc|h\\.?26[45]|\\d{3,4}p|50 ?fps|60 ?fps|raw|backup|alt|vip|multi|hdr)\\b"
        )
        /**
         * '+' is kept, so "canal+" and "canal" fold to different keys. Runs of other characters,
         * spaces included, collapse to one space, so the key splits cleanly on ' '.
         */
        private val nonWord = Regex("[^\\p{L}\\p{N}+]+")

        /** Folds a name to its core, dropping version markers (country code, quality words, brackets). */
        fun versionKey(name: String): String = name.lowercase().replaceFirst(countryPrefix, "")
            .replace(bracketed, " ").replace(qualityWords, " ").replace(nonWord, " ").trim()
        /**
         * The checks run from highest quality down and the first match wins, so "4K FHD" reads as
         * 4K.
         */
        fun qualityOf(name: String): String? {
            val n = name.lowercase()
            return when {
                hasWord(n, "4k") || hasWord(n, "uhd") || hasWord(n, "2160p") || hasWord(n, "8k") -> "4K"
                // The "p" is optional, so a bare "1080" also counts as FHD.
                hasWord(n, "fhd") || hasWord(n, "1080p?") -> "FHD"
                hasWord(n, "hd") || hasWord(n, "720p?") -> "HD"
                hasWord(n, "sd") || hasWord(n, "576p?") || hasWord(n, "480p?") -> "SD"
                else -> null
            }
        }

        /**
         * The word is used as a regex, which is what lets patterns like "1080p?" work. It is not
         * escaped.
         */
        private fun hasWord(s: String, word: String) = Regex("\\b$word\\b").containsMatchIn(s)
        private fun rank(q: String?) = when (q) { "4K" -> 4; "FHD" -> 3; "HD" -> 2; "SD" -> 0; else -> 1 }
    }
}
