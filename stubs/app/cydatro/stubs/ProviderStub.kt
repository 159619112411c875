// Stand-in for the IPTV provider: an M3U playlist with its guide, the Xtream API (player_api.php,
// get.php, xmltv.php), a Stalker portal (portal.php, server/load.php) and the streams at the
// addresses the app builds (live, movie, series, timeshift, archive), all from one small data set.
package app.cydatro.stubs

import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class ProviderStub(port: Int = PORT) : NanoHTTPD("127.0.0.1", port) {

    companion object {
        const val PORT = 8780

        /** The Xtream server's time zone, which its timeshift addresses and listings use. */
        private const val ZONE = "Europe/Berlin"
        private const val PAGE = 14
        private val PORTAL_PATHS = setOf("/portal.php", "/server/load.php", "/stalker_portal/server/load.php")
        private val PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
        )
    }

    // --- The data set ------------------------------------------------------------------------

    private class Group(val id: String, val name: String, val adult: Boolean = false)

    /** A guide channel; its programmes repeat [titles] in slots of [slotMin] minutes. */
    private class Guide(val key: String, val name: String, val slotMin: Int, val category: String, val titles: List<String>)

    /** [epgId] is the guide id the provider lists for the channel; [m3u] its catch-up attributes in the playlist. */
    private class Channel(
        val id: Int, val name: String, val group: String, val guide: String, val epgId: String?,
        val days: Int, val hls: Boolean, val m3u: String,
    )

    private class Movie(
        val id: Int, val name: String, val group: String, val year: Int, val rating: Double, val minutes: Int,
        val plot: String, val cast: String, val director: String, val genre: String, val container: String,
    )

    private class Episode(val id: Int, val season: Int, val num: Int, val title: String, val plot: String, val aired: String)

    private class Show(
        val id: Int, val name: String, val group: String, val year: Int, val rating: Double, val plot: String,
        val cast: String, val director: String, val genre: String, val episodes: List<Episode>,
    )

    private class User(val password: String, val status: String, val created: Long, val expires: Long) {
        val active = AtomicInteger()
    }

    private val liveGroups = listOf(Group("1", "News"), Group("2", "Sports"), Group("3", "Adults", adult = true))
    private val movieGroups = listOf(Group("11", "Drama"), Group("12", "Comedy"))
    private val seriesGroups = listOf(Group("21", "Drama Series"))

    private val guides = listOf(
        Guide("cydanews.cy", "CydaNews", 30, "News", listOf("Morning Briefing", "World Headlines", "Business Hour", "Newsroom Live")),
        Guide("worldreport.cy", "World Report", 60, "News", listOf("Global View", "Correspondents", "Planet Desk")),
        Guide("weathernow.cy", "Weather Now", 30, "Weather", listOf("Forecast", "Storm Watch")),
        Guide("sportone.cy", "Sport One", 60, "Sports", listOf("Match Day Live", "Goals Extra", "Tennis Court", "Racing Weekly")),
        Guide("arena.cy", "Arena Sport", 60, "Sports", listOf("Fight Night", "Arena Talk", "Classic Bouts")),
        Guide("racing.cy", "Racing Live", 30, "Sports", listOf("Pit Lane", "Grand Prix Replay")),
        Guide("nightlounge.cy", "Night Lounge", 60, "Adult", listOf("Late Lounge", "After Hours")),
        Guide("velvet.cy", "Velvet TV", 60, "Adult", listOf("Velvet Nights")),
    ).associateBy { it.key }

    private val channels = listOf(
        Channel(101, "CydaNews HD", "1", "cydanews.cy", "cydanews.cy", 3, false,
            "catchup=\"default\" catchup-days=\"3\" catchup-source=\"{base}/stream/101.ts?utc={utc}&lutc={lutc}\""),
        Channel(102, "CydaNews SD", "1", "cydanews.cy", "cydanews.cy", 3, false, "catchup=\"shift\" catchup-days=\"3\""),
        Channel(103, "World Report", "1", "worldreport.cy", "worldreport.cy", 2, true, "catchup=\"flussonic\" catchup-days=\"2\""),
        Channel(104, "Weather Now", "1", "weathernow.cy", "weathernow.cy", 0, false, ""),
        Channel(201, "Sport One FHD", "2", "sportone.cy", "sportone.cy", 7, false,
            "catchup=\"append\" catchup-days=\"7\" catchup-source=\"?utc={utc}&lutc={lutc}\""),
        Channel(202, "Arena Sport", "2", "arena.cy", "arena.cy", 1, true, "timeshift=\"1\""),
        Channel(203, "Racing Live", "2", "racing.cy", "racing.cy", 0, false, ""),
        Channel(301, "Night Lounge", "3", "nightlounge.cy", "nightlounge.cy", 1, false, "catchup-days=\"1\""),
        Channel(302, "Velvet TV", "3", "velvet.cy", null, 0, false, ""),
    )

    private val movies = listOf(
        Movie(1001, "Harbour Lights", "11", 2021, 7.2, 98, "A harbour master keeps the lights on through one long winter.",
            "Ana Riva, Tom Keel", "Mara Holt", "Drama", "ts"),
        Movie(1002, "The Quiet Orbit", "11", 2019, 6.4, 104, "Two engineers wait out a silent week aboard a station.",
            "Joss Lane, Ida Berg", "Pavel Orr", "Drama", "ts"),
        Movie(1003, "Paper Kites", "12", 2023, 8.1, 91, "A town stages a kite festival that nobody asked for.",
            "Lea Moss, Ben Tarr", "Sol Vega", "Comedy", "mkv"),
    )

    private val shows = listOf(
        Show(5001, "Coastline", "21", 2024, 7.8, "A coastguard family and the village they watch over.",
            "Nia Ford, Owen Pike", "Rhea Lund", "Drama", listOf(
                Episode(50011, 1, 1, "Low Tide", "The new station opens on the worst day of the year.", "2024-03-01"),
                Episode(50012, 1, 2, "Lighthouse", "A signal from the old lighthouse.", "2024-03-08"),
                Episode(50021, 2, 1, "Storm Season", "Winter comes early to the coast.", "2025-02-07"),
                Episode(50022, 2, 2, "Homecoming", "Everyone is back for the festival.", "2025-02-14"),
            )),
    )

    private val started = System.currentTimeMillis() / 1000

    private val users = mapOf(
        "demo" to User("demo123", "Active", started - 30 * 86400L, started + 365 * 86400L),
        "expired" to User("expired", "Expired", started - 400 * 86400L, started - 35 * 86400L),
    )

    /** MAC addresses the portal knows. */
    private val macs = setOf("00:1A:79:00:00:01")

    // --- Media -------------------------------------------------------------------------------

    private val mediaDir = File(System.getProperty("cydatro.stubs.media") ?: "stubs/media")
    private val clip: ByteArray by lazy { File(mediaDir, "clip.ts").readBytes() }
    private val subtitled: File get() = File(mediaDir, "subtitled.mkv")

    /** One pass of the clip in 90 kHz ticks: the video's first to last picture plus one frame. */
    private val span: Long by lazy {
        val pts = ArrayList<Long>()
        var o = 0
        while (o + 188 <= clip.size) {
            val at = pesStart(clip, o)
            if (at >= 0 && (clip[at + 3].toInt() and 0xf0) == 0xe0 && (clip[at + 7].toInt() and 0x80) != 0) {
                pts += readTime(clip, at + 9)
            }
            o += 188
        }
        pts.sort()
        val frame = pts.zipWithNext { a, b -> b - a }.filter { it > 0 }.minOrNull() ?: 3600L
        pts.last() - pts.first() + frame
    }

    private class Segment(val bytes: ByteArray, val seconds: Double)

    /**
     * The committed HLS version of the clip: its target duration and segments, and for each PID
     * how far one pass moves its continuity counter on.
     */
    private class Hls(val target: Int, val segments: List<Segment>) {
        val ccStep = IntArray(8192).also { step ->
            val first = IntArray(8192) { -1 }
            val last = IntArray(8192) { -1 }
            for (seg in segments) for (o in 0 until seg.bytes.size - 187 step 188) {
                val p = seg.bytes
                if ((p[o + 3].toInt() shr 4) and 1 == 0) continue
                val pid = ((p[o + 1].toInt() and 0x1f) shl 8) or (p[o + 2].toInt() and 0xff)
                if (first[pid] < 0) first[pid] = p[o + 3].toInt() and 0x0f
                last[pid] = p[o + 3].toInt() and 0x0f
            }
            for (pid in step.indices) if (first[pid] >= 0) step[pid] = (last[pid] + 1 - first[pid]) and 0x0f
        }
    }

    private val hls: Hls by lazy {
        val dir = File(mediaDir, "hls")
        val out = ArrayList<Segment>()
        var target = 2
        var seconds = 0.0
        for (line in File(dir, "index.m3u8").readLines().map { it.trim() }) {
            when {
                line.startsWith("#EXT-X-TARGETDURATION:") -> target = line.substringAfter(':').toInt()
                line.startsWith("#EXTINF:") -> seconds = line.substringAfter(':').substringBefore(',').toDouble()
                line.isNotEmpty() && !line.startsWith("#") -> out += Segment(File(dir, line).readBytes(), seconds)
            }
        }
        Hls(target, out)
    }

    // --- Requests ----------------------------------------------------------------------------

    private val base: String get() = "http://127.0.0.1:$listeningPort"

    override fun serve(session: IHTTPSession): Response {
        val path = session.uri
        if (System.getProperty("cydatro.stubs.verbose") != null) println("provider: ${session.method} $path")
        val q = session.parameters.mapValues { it.value.firstOrNull() ?: "" }
        val parts = path.trim('/').split('/')
        return try {
            when {
                path == "/player_api.php" -> xtream(q)
                path == "/get.php" -> xtreamPlaylist(q)
                path == "/xmltv.php" -> if (user(q["username"], q["password"]) == null) status(Response.Status.UNAUTHORIZED) else xml()
                path == "/playlist.m3u" -> newFixedLengthResponse(Response.Status.OK, "audio/x-mpegurl", m3u())
                path == "/epg.xml" -> xml()
                path in PORTAL_PATHS -> portal(session, q)
                parts[0] == "live" && parts.size == 4 -> xtreamLive(parts)
                (parts[0] == "movie" || parts[0] == "series") && parts.size == 4 -> xtreamVod(parts, session)
                parts[0] == "timeshift" && parts.size == 6 -> timeshift(parts)
                parts[0] == "stream" && parts.size in 2..3 -> m3uStream(parts, q)
                parts[0] == "vod" && parts.size == 2 -> vodFile(parts[1].substringBefore('.').toIntOrNull(), session)
                parts[0] == "stalker" && parts.size == 3 -> stalkerStream(parts, q, session)
                parts[0] == "hls" && parts.size == 2 -> segment(parts[1])
                path.endsWith(".png") -> newFixedLengthResponse(Response.Status.OK, "image/png", ByteArrayInputStream(PNG), PNG.size.toLong())
                else -> status(Response.Status.NOT_FOUND)
            }
        } catch (e: Exception) {
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString())
        }
    }

    private fun status(s: Response.Status) = newFixedLengthResponse(s, MIME_PLAINTEXT, s.description)

    private fun json(body: Any) = newFixedLengthResponse(Response.Status.OK, "application/json", body.toString())

    private fun user(name: String?, password: String?): User? = users[name]?.takeIf { it.password == password }

    private fun channel(id: String?) = channels.firstOrNull { it.id.toString() == id }

    private fun logo(name: String) = "$base/images/$name.png"

    private fun stamp(t: Long, pattern: String, zone: String = ZONE): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone(zone) }.format(Date(t * 1000))

    private fun now() = System.currentTimeMillis() / 1000

    // --- Guide -------------------------------------------------------------------------------

    private class Prog(val start: Long, val stop: Long, val title: String, val desc: String)

    /** The programmes of [g] overlapping from..to, placed by the clock so every answer agrees. */
    private fun programmes(g: Guide, from: Long, to: Long): List<Prog> {
        /**
         * Listings are computed, not scheduled: each guide repeats its titles in fixed slots
         * counted from the epoch, so in a 30-minute guide slot k starts at k*1800 seconds and
         * takes title k mod the title count. A real provider's guide comes from its own schedule
         * data.
         */
        val slot = g.slotMin * 60L
        val out = ArrayList<Prog>()
        var k = Math.floorDiv(from, slot)
        while (k * slot < to) {
            val title = g.titles[Math.floorMod(k, g.titles.size.toLong()).toInt()]
            out += Prog(k * slot, (k + 1) * slot, title, "$title on ${g.name}.")
            k++
        }
        return out
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun xml(): Response {
        val now = now()
        val out = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"provider-stub\">\n")
        for (g in guides.values) {
            out.append("<channel id=\"${g.key}\"><display-name>${esc(g.name)}</display-name><icon src=\"${logo(g.key)}\"/></channel>\n")
        }
        for (g in guides.values) for (p in programmes(g, now - 12 * 3600, now + 48 * 3600)) {
            out.append("<programme start=\"${stamp(p.start, "yyyyMMddHHmmss", "UTC")} +0000\" ")
                .append("stop=\"${stamp(p.stop, "yyyyMMddHHmmss", "UTC")} +0000\" channel=\"${g.key}\">")
                .append("<title lang=\"en\">${esc(p.title)}</title><desc lang=\"en\">${esc(p.desc)}</desc>")
                .append("<category lang=\"en\">${esc(g.category)}</category></programme>\n")
        }
        out.append("</tv>\n")
        return newFixedLengthResponse(Response.Status.OK, "text/xml", out.toString())
    }

    // --- M3U ---------------------------------------------------------------------------------

    private fun m3u(): String {
        val out = StringBuilder("#EXTM3U url-tvg=\"$base/epg.xml\" x-tvg-url=\"$base/epg.xml\" catchup=\"shift\" catchup-days=\"1\"\n")
        for ((i, c) in channels.withIndex()) {
            val group = liveGroups.first { it.id == c.group }.name
            val attrs = c.m3u.replace("{base}", base)
            out.append("#EXTINF:-1 ").append(if (c.epgId != null) "tvg-id=\"${c.epgId}\" " else "")
                .append("tvg-name=\"${c.name}\" tvg-logo=\"${logo(c.id.toString())}\" tvg-chno=\"${i + 1}\" group-title=\"$group\"")
                .append(if (attrs.isEmpty()) "" else " $attrs").append(",${c.name}\n")
                .append(if (c.hls) "$base/stream/${c.id}/index.m3u8\n" else "$base/stream/${c.id}.ts\n")
        }
        for (m in movies) {
            val group = movieGroups.first { it.id == m.group }.name
            out.append("#EXTINF:-1 tvg-name=\"${m.name}\" tvg-logo=\"${logo(m.id.toString())}\" group-title=\"$group\",${m.name}\n")
                .append("$base/vod/${m.id}.${m.container}\n")
        }
        for (s in shows) for (e in s.episodes) {
            val name = "${s.name} S%02dE%02d".format(e.season, e.num)
            out.append("#EXTINF:-1 tvg-name=\"$name\" tvg-logo=\"${logo(s.id.toString())}\" group-title=\"${s.name}\",$name\n")
                .append("$base/vod/${e.id}.ts\n")
        }
        return out.toString()
    }

    /** get.php: the account's playlist in the Xtream shape, with its guide link. */
    private fun xtreamPlaylist(q: Map<String, String>): Response {
        val u = q["username"] ?: ""
        val p = q["password"] ?: ""
        if (user(u, p) == null) return status(Response.Status.UNAUTHORIZED)
        val ext = if (q["output"] == "m3u8" || q["output"] == "hls") "m3u8" else "ts"
        val out = StringBuilder("#EXTM3U url-tvg=\"$base/xmltv.php?username=$u&password=$p\"\n")
        for (c in channels) {
            val group = liveGroups.first { it.id == c.group }.name
            out.append("#EXTINF:-1 tvg-id=\"${c.epgId ?: ""}\" tvg-name=\"${c.name}\" tvg-logo=\"${logo(c.id.toString())}\" group-title=\"$group\"")
                .append(if (c.days > 0) " catchup=\"xc\" catchup-days=\"${c.days}\"" else "").append(",${c.name}\n")
                .append("$base/live/$u/$p/${c.id}.$ext\n")
        }
        for (m in movies) {
            out.append("#EXTINF:-1 tvg-name=\"${m.name}\" tvg-logo=\"${logo(m.id.toString())}\" group-title=\"${movieGroups.first { it.id == m.group }.name}\",${m.name}\n")
                .append("$base/movie/$u/$p/${m.id}.${m.container}\n")
        }
        for (s in shows) for (e in s.episodes) {
            val name = "${s.name} S%02dE%02d".format(e.season, e.num)
            out.append("#EXTINF:-1 tvg-name=\"$name\" tvg-logo=\"${logo(s.id.toString())}\" group-title=\"${seriesGroups.first { it.id == s.group }.name}\",$name\n")
                .append("$base/series/$u/$p/${e.id}.ts\n")
        }
        return newFixedLengthResponse(Response.Status.OK, "audio/x-mpegurl", out.toString())
    }

    // --- Xtream API --------------------------------------------------------------------------

    private fun xtream(q: Map<String, String>): Response {
        val name = q["username"]
        val u = user(name, q["password"]) ?: return json(JSONObject().put("user_info", JSONObject().put("auth", 0)))
        val now = now()
        return when (q["action"]) {
            // max_connections is always reported as 2, and active_cons only counts open streams.
            // No stream in this stub is refused once that count is reached, unlike a provider that
            // enforces its connection limit.
            null, "" -> json(JSONObject()
                .put("user_info", JSONObject().put("username", name).put("password", u.password)
                    .put("message", "Welcome to the stand-in provider.").put("auth", 1).put("status", u.status)
                    .put("exp_date", u.expires.toString()).put("is_trial", "0").put("active_cons", u.active.get().toString())
                    .put("created_at", u.created.toString()).put("max_connections", "2")
                    .put("allowed_output_formats", JSONArray(listOf("m3u8", "ts"))))
                .put("server_info", JSONObject().put("url", "127.0.0.1").put("port", listeningPort.toString())
                    .put("https_port", "").put("server_protocol", "http").put("rtmp_port", "")
                    .put("timezone", ZONE).put("timestamp_now", now)
                    .put("time_now", stamp(now, "yyyy-MM-dd HH:mm:ss"))))
            "get_live_categories" -> json(categories(liveGroups))
            "get_vod_categories" -> json(categories(movieGroups))
            "get_series_categories" -> json(categories(seriesGroups))
            "get_live_streams" -> json(JSONArray(channels.mapIndexed { i, c ->
                JSONObject().put("num", i + 1).put("name", c.name).put("stream_type", "live").put("stream_id", c.id)
                    .put("stream_icon", logo(c.id.toString())).put("epg_channel_id", c.epgId ?: JSONObject.NULL)
                    .put("added", (started - 86400).toString()).put("is_adult", if (adult(c.group)) "1" else "0")
                    .put("category_id", c.group).put("category_ids", JSONArray(listOf(c.group.toInt())))
                    .put("custom_sid", "").put("tv_archive", if (c.days > 0) 1 else 0).put("direct_source", "")
                    .put("tv_archive_duration", c.days)
            }))
            "get_vod_streams" -> json(JSONArray(movies.mapIndexed { i, m ->
                JSONObject().put("num", i + 1).put("name", m.name).put("title", m.name).put("year", m.year.toString())
                    .put("stream_type", "movie").put("stream_id", m.id).put("stream_icon", logo(m.id.toString()))
                    .put("rating", m.rating.toString()).put("rating_5based", m.rating / 2).put("", m.rating / 2)
                    .put("added", (started - 7 * 86400 + i).toString()).put("is_adult", "0").put("category_id", m.group)
                    .put("container_extension", m.container).put("custom_sid", "").put("direct_source", "")
            }))
            "get_series" -> json(JSONArray(shows.mapIndexed { i, s ->
                JSONObject().put("num", i + 1).put("name", s.name).put("title", s.name).put("year", s.year.toString())
                    .put("series_id", s.id).put("cover", logo(s.id.toString())).put("plot", s.plot).put("cast", s.cast)
                    .put("director", s.director).put("genre", s.genre).put("releaseDate", "${s.year}-03-01")
                    .put("release_date", "${s.year}-03-01").put("last_modified", (started - 3 * 86400).toString())
                    .put("rating", s.rating.toString()).put("rating_5based", s.rating / 2).put("", s.rating / 2)
                    .put("backdrop_path", JSONArray(listOf(logo("${s.id}-backdrop")))).put("youtube_trailer", "")
                    .put("episode_run_time", "45").put("category_id", s.group).put("is_adult", "0")
            }))
            "get_vod_info" -> movies.firstOrNull { it.id.toString() == q["vod_id"] }?.let { m ->
                json(JSONObject()
                    .put("info", JSONObject().put("name", m.name).put("movie_image", logo(m.id.toString()))
                        .put("cover_big", logo(m.id.toString())).put("backdrop_path", JSONArray(listOf(logo("${m.id}-backdrop"))))
                        .put("plot", m.plot).put("description", m.plot).put("cast", m.cast).put("actors", m.cast)
                        .put("director", m.director).put("genre", m.genre).put("releasedate", "${m.year}-05-01")
                        .put("release_date", "${m.year}-05-01").put("rating", m.rating.toString())
                        .put("duration_secs", m.minutes * 60).put("duration", "%02d:%02d:00".format(m.minutes / 60, m.minutes % 60))
                        .put("youtube_trailer", ""))
                    .put("movie_data", JSONObject().put("stream_id", m.id).put("name", m.name)
                        .put("category_id", m.group).put("container_extension", m.container)))
            } ?: status(Response.Status.NOT_FOUND)
            "get_series_info" -> shows.firstOrNull { it.id.toString() == q["series_id"] }?.let { json(seriesInfo(it)) }
                ?: status(Response.Status.NOT_FOUND)
            "get_simple_data_table" -> channel(q["stream_id"])?.let { c ->
                val g = guides.getValue(c.guide)
                json(JSONObject().put("epg_listings", JSONArray(
                    programmes(g, now - maxOf(1, c.days) * 86400L, now + 12 * 3600).map { p ->
                        JSONObject().put("id", "${c.id}${p.start}").put("epg_id", c.id.toString())
                            .put("title", b64(p.title)).put("lang", "en")
                            .put("start", stamp(p.start, "yyyy-MM-dd HH:mm:ss")).put("end", stamp(p.stop, "yyyy-MM-dd HH:mm:ss"))
                            .put("description", b64(p.desc)).put("channel_id", c.epgId ?: "")
                            .put("start_timestamp", p.start.toString()).put("stop_timestamp", p.stop.toString())
                            .put("now_playing", if (p.start <= now && now < p.stop) 1 else 0)
                            .put("has_archive", if (c.days > 0 && p.stop <= now) 1 else 0)
                    },
                )))
            } ?: status(Response.Status.NOT_FOUND)
            else -> status(Response.Status.NOT_FOUND)
        }
    }

    private fun adult(group: String) = liveGroups.any { it.id == group && it.adult }

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8))

    private fun categories(groups: List<Group>) = JSONArray(groups.map {
        JSONObject().put("category_id", it.id).put("category_name", it.name).put("parent_id", 0)
    })

    private fun seriesInfo(s: Show): JSONObject {
        val episodes = JSONObject()
        for (e in s.episodes) {
            val list = episodes.optJSONArray(e.season.toString()) ?: JSONArray().also { episodes.put(e.season.toString(), it) }
            list.put(JSONObject().put("id", e.id.toString()).put("", e.id.toString()).put("episode_num", e.num)
                .put("title", e.title).put("container_extension", "ts").put("season", e.season)
                .put("added", (started - 86400).toString()).put("direct_source", "")
                .put("info", JSONObject().put("movie_image", logo(e.id.toString())).put("plot", e.plot)
                    .put("duration_secs", 2700).put("duration", "00:45:00").put("releasedate", e.aired)
                    .put("", e.aired).put("rating", s.rating.toString())))
        }
        return JSONObject()
            .put("seasons", JSONArray(s.episodes.map { it.season }.distinct().map { n ->
                JSONObject().put("season_number", n).put("name", "Season $n").put("id", n)
                    .put("episode_count", s.episodes.count { it.season == n }).put("cover", logo("${s.id}-s$n"))
                    .put("cover_big", logo("${s.id}-s$n")).put("air_date", s.episodes.first { it.season == n }.aired)
            }))
            .put("info", JSONObject().put("name", s.name).put("cover", logo(s.id.toString())).put("plot", s.plot)
                .put("cast", s.cast).put("director", s.director).put("genre", s.genre).put("releaseDate", "${s.year}-03-01")
                .put("rating", s.rating.toString()).put("backdrop_path", JSONArray(listOf(logo("${s.id}-backdrop"))))
                .put("youtube_trailer", "").put("category_id", s.group))
            .put("episodes", episodes)
    }

    // --- Stalker portal ----------------------------------------------------------------------

    private class Session(val mac: String) {
        @Volatile var signedIn = false
    }

    private val sessions = ConcurrentHashMap<String, Session>()

    /** Links handed out by create_link: token to the MAC it was made for. */
    private val playTokens = ConcurrentHashMap<String, String>()

    private fun js(value: Any?) = json(JSONObject().put("", value ?: JSONObject.NULL))

    private fun authFailed() = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "Authorization failed.")

    private fun portal(session: IHTTPSession, q: Map<String, String>): Response {
        val mac = Regex("(?:^|;\\s*)mac=([^;]*)").find(session.headers["cookie"] ?: "")
            ?.groupValues?.get(1)?.let { java.net.URLDecoder.decode(it, "UTF-8") }?.uppercase() ?: ""
        val type = q["type"] ?: ""
        val action = q["action"] ?: ""
        if (type == "stb" && action == "handshake") {
            val token = UUID.randomUUID().toString().replace("-", "").uppercase()
            sessions[token] = Session(mac)
            return js(JSONObject().put("token", token).put("random", UUID.randomUUID().toString().replace("-", "")))
        }
        val token = session.headers["authorization"]?.removePrefix("Bearer ")?.trim()
        val s = token?.let { sessions[it] }?.takeIf { it.mac == mac } ?: return authFailed()
        if (type == "stb" && action == "get_profile") {
            if (mac !in macs) {
                return js(JSONObject().put("id", JSONObject.NULL).put("status", 2).put("msg", "This MAC address is not registered."))
            }
            s.signedIn = true
            return js(JSONObject().put("id", "1").put("name", "Stand-in box").put("mac", mac).put("status", 0)
                .put("blocked", "0").put("tariff_plan", "Basic").put("stb_type", q["stb_type"] ?: "")
                .put("expire_billing_date", stamp(started + 365 * 86400L, "yyyy-MM-dd HH:mm:ss", "UTC")))
        }
        if (!s.signedIn) return authFailed()
        val now = now()
        return when ("$type/$action") {
            "account_info/get_main_info" -> js(JSONObject().put("mac", mac).put("phone", "")
                .put("end_date", stamp(started + 365 * 86400L, "yyyy-MM-dd HH:mm:ss", "UTC")))
            "itv/get_genres" -> js(genres(liveGroups))
            "vod/get_categories" -> js(genres(movieGroups))
            "series/get_categories" -> js(genres(seriesGroups))
            "itv/get_all_channels" -> js(JSONObject().put("total_items", channels.size).put("data", JSONArray(channels.map(::portalChannel))))
            "itv/get_ordered_list" -> js(page(channels.filter { q["genre"] in listOf(null, "*", it.group) }.map(::portalChannel), q))
            "vod/get_ordered_list", "series/get_ordered_list" -> js(
                if (q["movie_id"] != null) seasonsOrEpisodes(q)
                else if (type == "vod") page(movies.filter { q["category"] in listOf(null, "*", it.group) }.map(::portalMovie), q)
                else page(shows.filter { q["category"] in listOf(null, "*", it.group) }.map(::portalShow), q),
            )
            "itv/create_link", "vod/create_link" -> js(link(type, q["cmd"] ?: "", q["series"] ?: "", mac))
            "itv/get_epg_info" -> {
                val hours = (q["period"]?.toIntOrNull() ?: 24).coerceIn(1, 168)
                val data = JSONObject()
                for (c in channels) {
                    data.put(c.id.toString(), JSONArray(programmes(guides.getValue(c.guide), now, now + hours * 3600L).map { p ->
                        JSONObject().put("id", "${c.id}${p.start}").put("ch_id", c.id.toString())
                            .put("time", stamp(p.start, "yyyy-MM-dd HH:mm:ss", "UTC")).put("time_to", stamp(p.stop, "yyyy-MM-dd HH:mm:ss", "UTC"))
                            .put("duration", p.stop - p.start).put("name", p.title).put("descr", p.desc)
                            .put("category", guides.getValue(c.guide).category)
                            .put("start_timestamp", p.start).put("stop_timestamp", p.stop).put("mark_archive", if (c.days > 0) 1 else 0)
                    }))
                }
                js(JSONObject().put("data", data))
            }
            else -> js(null)
        }
    }

    /** The portal's genre list: its "all" entry, then the groups; adult ones are censored. */
    private fun genres(groups: List<Group>) = JSONArray(
        listOf(JSONObject().put("id", "*").put("", "*").put("title", "All")) + groups.map {
            JSONObject().put("id", it.id).put("", it.id).put("title", it.name).put("alias", it.name.lowercase())
                .put("censored", if (it.adult) 1 else 0)
        },
    )

    /** One page of a listing; the page number comes as p. */
    private fun page(items: List<JSONObject>, q: Map<String, String>): JSONObject {
        val p = (q["p"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return JSONObject().put("total_items", items.size).put("max_page_items", PAGE).put("selected_item", 0)
            .put("cur_page", p).put("data", JSONArray(items.drop((p - 1) * PAGE).take(PAGE)))
    }

    private fun portalChannel(c: Channel) = JSONObject().put("id", c.id.toString()).put("", c.id.toString())
        .put("name", c.name).put("number", (channels.indexOf(c) + 1).toString())
        .put("cmd", "ffmpeg http://localhost/ch/${c.id}_").put("tv_genre_id", c.group)
        .put("logo", "${c.id}.png").put("xmltv_id", c.epgId ?: "").put("censored", if (adult(c.group)) 1 else 0)
        .put("tv_archive", if (c.days > 0) 1 else 0).put("tv_archive_duration", c.days * 24)
        .put("use_http_tmp_link", "1")

    private fun portalMovie(m: Movie) = JSONObject().put("id", m.id.toString()).put("", m.id.toString())
        .put("name", m.name).put("o_name", m.name).put("cmd", "/media/file_${m.id}.mpg")
        .put("screenshot_uri", logo(m.id.toString())).put("rating_imdb", m.rating.toString())
        .put("year", m.year.toString()).put("added", stamp(started - 7 * 86400L, "yyyy-MM-dd HH:mm:ss", "UTC"))
        .put("description", m.plot).put("genres_str", m.genre).put("actors", m.cast).put("director", m.director)
        .put("time", m.minutes.toString()).put("is_series", "0").put("censored", "0")

    private fun portalShow(s: Show) = JSONObject().put("id", s.id.toString()).put("", s.id.toString())
        .put("name", s.name).put("o_name", s.name).put("cmd", "/media/series_${s.id}.mpg")
        .put("screenshot_uri", logo(s.id.toString())).put("rating_imdb", s.rating.toString())
        .put("year", s.year.toString()).put("added", stamp(started - 3 * 86400L, "yyyy-MM-dd HH:mm:ss", "UTC"))
        .put("description", s.plot).put("genres_str", s.genre).put("actors", s.cast).put("director", s.director)
        .put("is_series", "1").put("censored", "0")

    /** A series' seasons (season_id 0), each listing its episode numbers, or one season's episodes. */
    private fun seasonsOrEpisodes(q: Map<String, String>): JSONObject {
        val show = shows.firstOrNull { it.id.toString() == q["movie_id"] }
        val seasonId = q["season_id"] ?: "0"
        val items = when {
            show == null -> emptyList()
            seasonId == "0" -> show.episodes.map { it.season }.distinct().map { n ->
                JSONObject().put("id", "${show.id}:$n").put("", "${show.id}:$n").put("name", "Season $n")
                    .put("is_season", true).put("cmd", "/media/series_${show.id}_s$n.mpg")
                    .put("series", JSONArray(show.episodes.filter { it.season == n }.map { it.num }))
                    .put("screenshot_uri", logo("${show.id}-s$n"))
            }
            else -> show.episodes.filter { "${show.id}:${it.season}" == seasonId || it.season.toString() == seasonId }.map { e ->
                JSONObject().put("id", e.id.toString()).put("", e.id.toString()).put("name", e.title)
                    .put("series_number", e.num).put("cmd", "/media/file_${e.id}.mpg").put("description", e.plot)
                    .put("screenshot_uri", logo(e.id.toString()))
            }
        }
        return page(items, q)
    }

    /** create_link: the address of the channel, movie or episode that cmd (and series) name. */
    private fun link(type: String, cmd: String, series: String, mac: String): JSONObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        val target = when (type) {
            "itv" -> Regex("/ch/(\\d+)").find(cmd)?.groupValues?.get(1)?.let(::channel)?.let { "live/${it.id}.ts" }
            else -> {
                val file = Regex("file_(\\d+)").find(cmd)?.groupValues?.get(1)
                val season = Regex("series_(\\d+)_s(\\d+)").find(cmd)?.groupValues
                when {
                    file != null -> movies.firstOrNull { it.id.toString() == file }?.let { "vod/${it.id}.${it.container}" }
                        ?: shows.flatMap { it.episodes }.firstOrNull { it.id.toString() == file }?.let { "vod/${it.id}.ts" }
                    season != null -> shows.firstOrNull { it.id.toString() == season[1] }?.episodes
                        ?.firstOrNull { it.season.toString() == season[2] && it.num.toString() == series }?.let { "vod/${it.id}.ts" }
                    else -> null
                }
            }
        } ?: return JSONObject().put("id", JSONObject.NULL).put("cmd", "").put("error", "nothing_to_play")
        playTokens[token] = mac
        return JSONObject().put("id", token).put("cmd", "$base/stalker/$target?play_token=$token")
    }

    private fun stalkerStream(parts: List<String>, q: Map<String, String>, session: IHTTPSession): Response {
        if (q["play_token"]?.let { playTokens[it] } == null) return status(Response.Status.FORBIDDEN)
        val id = parts[2].substringBefore('.')
        return when (parts[1]) {
            "live" -> channel(id)?.let { live(parts[2].endsWith(".m3u8"), null) } ?: status(Response.Status.NOT_FOUND)
            "vod" -> vodFile(id.toIntOrNull(), session)
            else -> status(Response.Status.NOT_FOUND)
        }
    }

    // --- Streams -----------------------------------------------------------------------------

    /** /live/user/pass/id.ext: the channel, as HLS for .m3u8 and as a running transport stream otherwise. */
    private fun xtreamLive(parts: List<String>): Response {
        val u = user(parts[1], parts[2]) ?: return status(Response.Status.UNAUTHORIZED)
        channel(parts[3].substringBefore('.')) ?: return status(Response.Status.NOT_FOUND)
        return live(parts[3].substringAfter('.', "") == "m3u8", u)
    }

    /**
     * Every channel plays the same clip whatever its id, and the HLS form always uses the one
     * segment set. A real provider sends each channel's own feed; here the id is only checked to
     * exist.
     */
    private fun live(hls: Boolean, u: User?): Response {
        if (hls) return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", livePlaylist())
        u?.active?.incrementAndGet()
        return newChunkedResponse(Response.Status.OK, "video/mp2t", Loop(null) { u?.active?.decrementAndGet() })
    }

    private fun xtreamVod(parts: List<String>, session: IHTTPSession): Response {
        if (user(parts[1], parts[2]) == null) return status(Response.Status.UNAUTHORIZED)
        val id = parts[3].substringBefore('.')
        val known = if (parts[0] == "movie") movies.any { it.id.toString() == id }
        else shows.any { s -> s.episodes.any { it.id.toString() == id } }
        return if (known) vodFile(id.toInt(), session) else status(Response.Status.NOT_FOUND)
    }

    /** /timeshift/user/pass/minutes/yyyy-MM-dd:HH-mm/id.ts, the start in the server's time zone. */
    private fun timeshift(parts: List<String>): Response {
        val u = user(parts[1], parts[2]) ?: return status(Response.Status.UNAUTHORIZED)
        val c = channel(parts[5].substringBefore('.')) ?: return status(Response.Status.NOT_FOUND)
        val minutes = parts[3].toLongOrNull()?.takeIf { it > 0 } ?: return status(Response.Status.BAD_REQUEST)
        val start = runCatching {
            SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = TimeZone.getTimeZone(ZONE) }.parse(parts[4])!!.time / 1000
        }.getOrNull() ?: return status(Response.Status.BAD_REQUEST)
        if (!inArchive(c, start)) return status(Response.Status.NOT_FOUND)
        u.active.incrementAndGet()
        // Catch-up plays the same looping clip for any start time inside the archive window. Only
        // the length, minutes times 60 seconds, follows the request, not what the guide lists for
        // that time.
        return newChunkedResponse(Response.Status.OK, "video/mp2t", Loop(minutes * 60) { u.active.decrementAndGet() })
    }

    private fun inArchive(c: Channel, start: Long) = c.days > 0 && start < now() && start >= now() - c.days * 86400L

    /**
     * The plain playlist's streams: /stream/id.ts and /stream/id/index.m3u8 live, the same with
     * utc (and lutc) for catch-up, and /stream/id/archive-start-duration.(m3u8|ts).
     */
    private fun m3uStream(parts: List<String>, q: Map<String, String>): Response {
        val c = channel(parts[1].substringBefore('.')) ?: return status(Response.Status.NOT_FOUND)
        val file = parts.getOrNull(2) ?: parts[1]
        val archive = Regex("archive-(\\d+)-(\\d+)\\.(m3u8|ts)").matchEntire(file)?.groupValues
        val start = archive?.get(1)?.toLong() ?: q["utc"]?.toLongOrNull()
        val playlist = file.endsWith(".m3u8")
        if (start == null) {
            return if (parts.size == 2 && file.endsWith(".ts") || parts.size == 3 && file == "index.m3u8") live(playlist, null)
            else status(Response.Status.NOT_FOUND)
        }
        if (!inArchive(c, start)) return status(Response.Status.NOT_FOUND)
        val seconds = archive?.get(2)?.toLong() ?: ((q["lutc"]?.toLongOrNull() ?: now()) - start).coerceAtLeast(1)
        if (!playlist) return newChunkedResponse(Response.Status.OK, "video/mp2t", Loop(seconds) {})
        val segments = hls.segments
        val out = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:${hls.target}\n")
            .append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
        var n = 0
        var done = 0.0
        while (done < seconds) {
            val seg = segments[n % segments.size]
            out.append("#EXTINF:%.6f,\n/hls/seg-$n.ts\n".format(Locale.US, seg.seconds))
            done += seg.seconds
            n++
        }
        return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", out.append("#EXT-X-ENDLIST\n").toString())
    }

    /** A sliding window of the last four finished segments, numbered by the clock. */
    private fun livePlaylist(): String {
        val segs = hls.segments
        val passMs = (segs.sumOf { it.seconds } * 1000).toLong()
        val now = System.currentTimeMillis()
        var end = 0.0
        val done = segs.count { end += it.seconds; end * 1000 <= now % passMs }
        val last = now / passMs * segs.size + done - 1
        val out = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:${hls.target}\n#EXT-X-MEDIA-SEQUENCE:${last - 3}\n")
        for (n in last - 3..last) {
            out.append("#EXTINF:%.6f,\n/hls/seg-$n.ts\n".format(Locale.US, segs[(n % segs.size).toInt()].seconds))
        }
        return out.toString()
    }

    /** /hls/seg-n.ts: segment n mod count, its times and continuity counters moved on by one clip per pass. */
    private fun segment(name: String): Response {
        val n = Regex("seg-(\\d+)\\.ts").matchEntire(name)?.groupValues?.get(1)?.toLongOrNull()
            ?: return status(Response.Status.NOT_FOUND)
        val segs = hls.segments
        val bytes = segs[(n % segs.size).toInt()].bytes.copyOf()
        val pass = n / segs.size
        for (o in 0 until bytes.size - 187 step 188) {
            shift(bytes, o, pass * span, null)
            val pid = ((bytes[o + 1].toInt() and 0x1f) shl 8) or (bytes[o + 2].toInt() and 0xff)
            val cc = (bytes[o + 3].toInt() + (pass % 16).toInt() * hls.ccStep[pid]) and 0x0f
            bytes[o + 3] = ((bytes[o + 3].toInt() and 0xf0) or cc).toByte()
        }
        return newFixedLengthResponse(Response.Status.OK, "video/mp2t", ByteArrayInputStream(bytes), bytes.size.toLong())
    }

    /** A movie or episode as a file, with byte ranges; the movie in mkv carries the subtitle track. */
    private fun vodFile(id: Int?, session: IHTTPSession): Response {
        val movie = movies.firstOrNull { it.id == id }
        if (movie == null && shows.none { s -> s.episodes.any { it.id == id } }) return status(Response.Status.NOT_FOUND)
        // Every movie and episode gets the same bytes: the mkv movie the subtitled file, all
        // others the one clip. File sizes and playing times therefore don't match the minutes
        // listed for each title, as a real library's files would.
        val bytes = if (movie?.container == "mkv") subtitled.readBytes() else clip
        val mime = if (movie?.container == "mkv") "video/x-matroska" else "video/mp2t"
        val range = Regex("bytes=(\\d*)-(\\d*)").matchEntire(session.headers["range"]?.trim() ?: "")?.groupValues
        if (range == null || range[1].isEmpty() && range[2].isEmpty()) {
            return newFixedLengthResponse(Response.Status.OK, mime, ByteArrayInputStream(bytes), bytes.size.toLong())
                .apply { addHeader("Accept-Ranges", "bytes") }
        }
        val size = bytes.size.toLong()
        val from = if (range[1].isEmpty()) size - range[2].toLong() else range[1].toLong()
        val to = if (range[1].isEmpty() || range[2].isEmpty()) size - 1 else minOf(range[2].toLong(), size - 1)
        if (from < 0 || from >= size || to < from) {
            return status(Response.Status.RANGE_NOT_SATISFIABLE).apply { addHeader("Content-Range", "bytes */$size") }
        }
        return newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime,
            ByteArrayInputStream(bytes, from.toInt(), (to - from + 1).toInt()), to - from + 1).apply {
            addHeader("Accept-Ranges", "bytes")
            addHeader("Content-Range", "bytes $from-$to/$size")
        }
    }

    /**
     * The clip over and over as one transport stream: each pass moves PTS, DTS and PCR on by the
     * clip's length and carries the continuity counters on. Sent at the clip's own rate after a
     * two-second head start; ends after [seconds] when given.
     */
    private inner class Loop(seconds: Long?, private val onClose: () -> Unit) : InputStream() {
        private val data = clip
        private val rate = data.size * 90_000.0 / span
        private val limit = seconds?.let { (it * rate).toLong() }
        private val cc = IntArray(8192) { -1 }
        private val begun = System.nanoTime()
        private val pkt = ByteArray(188)
        private var at = 188
        private var pos = 0
        private var pass = 0L
        private var sent = 0L
        private var closed = false

        override fun read(): Int {
            val b = ByteArray(1)
            return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            var n = 0
            while (n < len) {
                if (at == 188) {
                    if (limit != null && sent >= limit) break
                    val allowed = rate * (2 + (System.nanoTime() - begun) / 1e9)
                    if (sent >= allowed) {
                        if (n > 0) break
                        Thread.sleep(maxOf(10L, ((sent - allowed) * 1000 / rate).toLong()))
                        continue
                    }
                    System.arraycopy(data, pos, pkt, 0, 188)
                    shift(pkt, 0, pass * span, cc)
                    pos += 188
                    if (pos + 188 > data.size) { pos = 0; pass++ }
                    at = 0
                }
                val k = minOf(len - n, 188 - at)
                System.arraycopy(pkt, at, b, off + n, k)
                at += k
                n += k
                sent += k
            }
            return if (n == 0) -1 else n
        }

        override fun close() {
            if (!closed) { closed = true; onClose() }
        }
    }

    // --- Transport stream packets ------------------------------------------------------------

    /** Where a PES header starts in the packet at [o], or -1. */
    private fun pesStart(p: ByteArray, o: Int): Int {
        if ((p[o + 1].toInt() and 0x40) == 0) return -1
        val afc = (p[o + 3].toInt() shr 4) and 3
        val at = o + 4 + if (afc and 2 != 0) 1 + (p[o + 4].toInt() and 0xff) else 0
        if (afc and 1 == 0 || at + 14 > o + 188) return -1
        return if (p[at].toInt() == 0 && p[at + 1].toInt() == 0 && p[at + 2].toInt() == 1) at else -1
    }

    private fun readTime(p: ByteArray, i: Int): Long =
        ((p[i].toLong() shr 1) and 7 shl 30) or ((p[i + 1].toLong() and 0xff) shl 22) or
            ((p[i + 2].toLong() and 0xff shr 1) shl 15) or ((p[i + 3].toLong() and 0xff) shl 7) or
            ((p[i + 4].toLong() and 0xff) shr 1)

    private fun writeTime(p: ByteArray, i: Int, v: Long) {
        p[i] = ((p[i].toInt() and 0xf0) or ((v shr 29).toInt() and 0x0e) or 1).toByte()
        p[i + 1] = (v shr 22).toByte()
        p[i + 2] = (((v shr 14).toInt() and 0xfe) or 1).toByte()
        p[i + 3] = (v shr 7).toByte()
        p[i + 4] = (((v shl 1).toInt() and 0xfe) or 1).toByte()
    }

    /** Moves the packet's PCR, PTS and DTS on by [add] ticks and, with [cc], renumbers its continuity counter. */
    private fun shift(p: ByteArray, o: Int, add: Long, cc: IntArray?) {
        val wrap = (1L shl 33) - 1
        val pid = ((p[o + 1].toInt() and 0x1f) shl 8) or (p[o + 2].toInt() and 0xff)
        val afc = (p[o + 3].toInt() shr 4) and 3
        if (cc != null && pid != 0x1fff) {
            val own = p[o + 3].toInt() and 0x0f
            val next = if (cc[pid] < 0) own else if (afc and 1 != 0) (cc[pid] + 1) and 0x0f else cc[pid]
            cc[pid] = next
            p[o + 3] = ((p[o + 3].toInt() and 0xf0) or next).toByte()
        }
        if (add == 0L) return
        if (afc and 2 != 0 && (p[o + 4].toInt() and 0xff) >= 7 && (p[o + 5].toInt() and 0x10) != 0) {
            val b = o + 6
            var pcr = ((p[b].toLong() and 0xff) shl 25) or ((p[b + 1].toLong() and 0xff) shl 17) or
                ((p[b + 2].toLong() and 0xff) shl 9) or ((p[b + 3].toLong() and 0xff) shl 1) or ((p[b + 4].toLong() and 0xff) shr 7)
            pcr = (pcr + add) and wrap
            p[b] = (pcr shr 25).toByte()
            p[b + 1] = (pcr shr 17).toByte()
            p[b + 2] = (pcr shr 9).toByte()
            p[b + 3] = (pcr shr 1).toByte()
            p[b + 4] = (((pcr and 1).toInt() shl 7) or (p[b + 4].toInt() and 0x7f)).toByte()
        }
        val at = pesStart(p, o)
        val sid = if (at < 0) 0 else p[at + 3].toInt() and 0xff
        if (sid != 0xbd && sid !in 0xc0..0xef) return
        val flags = (p[at + 7].toInt() shr 6) and 3
        if (flags and 2 != 0) writeTime(p, at + 9, (readTime(p, at + 9) + add) and wrap)
        if (flags == 3 && at + 19 <= o + 188) writeTime(p, at + 14, (readTime(p, at + 14) + add) and wrap)
    }
}
