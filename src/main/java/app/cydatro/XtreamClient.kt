/*
 * Builds authenticated player API, playback and guide URLs on a normalized server base, and reads
 * the JSON replies. Each request goes through Http.open, Http.check and Http.body, and the
 * connection is disconnected in a finally block whether reading succeeds or throws. List replies
 * are streamed with JsonReader, so each top-level object is flattened into a string map and handed
 * to a callback as it is read. normalizeBase runs once, at construction, and every URL builder
 * starts from its result.
 */
package app.cydatro

import android.net.Uri
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import org.json.JSONObject
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL

/**
 * Client for the Xtream Codes "player_api.php" service plus the playback URL
 * shapes that the same host exposes.
 */
class XtreamClient(baseUrl: String, private val user: String, private val pass: String, private val ua: String) {

    /** Origin plus any subdirectory prefix, without a trailing slash. */
    val base: String = normalizeBase(baseUrl)

    /**
     * The action and extra values are appended as given, without escaping, so callers must pass
     * already encoded text. With a null action, only the credentials are sent.
     */
    private fun api(action: String?, extra: String? = null): String = buildString {
        append(base).append("/player_api.php?username=").append(Http.esc(user))
            .append("&password=").append(Http.esc(pass))
        if (action != null) append("&action=").append(action)
        if (extra != null) append('&').append(extra)
    }

    /** A single JSON object reply. */
    fun getObject(action: String?, extra: String? = null): JSONObject {
        val conn = Http.open(api(action, extra), ua)
        try {
            Http.check(conn, "login")
            val text = Http.body(conn).bufferedReader().readText()
            // Any reply that is not a JSON object, such as an array or an HTML page, surfaces as a
            // SourceException rather than a parse error.
            try {
                return JSONObject(text)
            } catch (_: Exception) {
                throw SourceException("The server did not answer with Xtream API data.")
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Streams a large top-level JSON array, handing each object over as a
     *  flat string map. Returns the number of objects handed over. */
    @Throws(SourceException::class, IOException::class)
    fun forEach(action: String, onItem: (Map<String, String?>) -> Unit): Int {
        // The 180 000 ms read timeout allows long pauses between reads while a large catalog is
        // streamed.
        val conn = Http.open(api(action), ua, readTimeoutMs = 180_000)
        try {
            Http.check(conn, "list")
            return JsonReader(InputStreamReader(Http.body(conn), Charsets.UTF_8)).use { r ->
                r.isLenient = true
                // An error object or any other non-array reply is logged and counted as zero items
                // instead of failing.
                if (r.peek() != JsonToken.BEGIN_ARRAY) {
                    Log.w(TAG, "Xtream $action: not a list; treating as empty")
                    return@use 0
                }
                var n = 0
                r.beginArray()
                while (r.hasNext()) {
                    // Non-object elements are skipped and not counted, so the returned count
                    // matches the number of onItem calls.
                    if (r.peek() == JsonToken.BEGIN_OBJECT) {
                        onItem(readFlat(r))
                        n++
                    } else r.skipValue()
                }
                r.endArray()
                n
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Reads one object, flattening scalars and skipping nested values. */
    private fun readFlat(r: JsonReader): Map<String, String?> {
        // The initial capacity of 24 fits typical catalog entries without rehashing.
        val m = HashMap<String, String?>(24)
        r.beginObject()
        while (r.hasNext()) {
            val name = r.nextName()
            when (r.peek()) {
                JsonToken.STRING -> m[name] = r.nextString()
                // Numbers are read as text rather than parsed values.
                JsonToken.NUMBER -> m[name] = r.nextString()
                // For example, true becomes "1" and false becomes "0".
                JsonToken.BOOLEAN -> m[name] = if (r.nextBoolean()) "1" else "0"
                // A null value is stored as an explicit null entry, so containsKey can tell it
                // apart from a nested value, which is skipped and leaves no key.
                JsonToken.NULL -> { r.nextNull(); m[name] = null }
                else -> r.skipValue()
            }
        }
        r.endObject()
        return m
    }

    fun liveUrl(id: String, ext: String) = "$base/live/${Http.esc(user)}/${Http.esc(pass)}/$id.$ext"
    /**
     * When ext is null it defaults to mp4, so movieUrl("42", null) ends in /42.mp4. liveUrl has no
     * such default.
     */
    fun movieUrl(id: String, ext: String?) = "$base/movie/${Http.esc(user)}/${Http.esc(pass)}/$id.${ext ?: "mp4"}"
    fun episodeUrl(id: String, ext: String?) = "$base/series/${Http.esc(user)}/${Http.esc(pass)}/$id.${ext ?: "mp4"}"

    /** Timeshift archive playback URL, always with a ts container. */
    fun timeshiftUrl(id: String, startLocal: String, minutes: Int) =
        "$base/timeshift/${Http.esc(user)}/${Http.esc(pass)}/$minutes/$startLocal/$id.ts"

    /** The Xtream companion XMLTV guide URL. */
    val xmltvUrl: String get() = "$base/xmltv.php?username=${Http.esc(user)}&password=${Http.esc(pass)}"

    /** Full on-demand listing for one channel (get_simple_data_table). */
    @Throws(SourceException::class, IOException::class)
    fun epgListings(streamId: String, onItem: (Map<String, String?>) -> Unit) {
        val conn = Http.open(api("get_simple_data_table", "stream_id=${Http.esc(streamId)}"), ua, readTimeoutMs = 20_000)
        try {
            Http.check(conn, "guide")
            JsonReader(InputStreamReader(Http.body(conn), Charsets.UTF_8)).use { r ->
                if (r.peek() != JsonToken.BEGIN_OBJECT) return
                r.beginObject()
                while (r.hasNext()) {
                    // Only the first epg_listings array is read, and other keys are skipped.
                    // Unlike forEach, this reader is not set to lenient.
                    if (r.nextName() == "epg_listings" && r.peek() == JsonToken.BEGIN_ARRAY) {
                        r.beginArray()
                        while (r.hasNext()) {
                            if (r.peek() == JsonToken.BEGIN_OBJECT) onItem(readFlat(r)) else r.skipValue()
                        }
                        // Returning here skips endArray and endObject. The use block still closes
                        // the reader, and finally still disconnects.
                        return
                    } else r.skipValue()
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        private const val TAG = "CydaTro"

        /** Origin plus subdirectory, with every known API or playlist path
         *  suffix stripped. */
        fun normalizeBase(raw: String): String {
            var u = raw.trim()
            if (!u.contains("://")) u = "http://$u"
            val parsed = try { URL(u) } catch (_: Exception) {
                throw SourceException("The server address is not a valid URL.")
            }
            if (parsed.protocol != "http" && parsed.protocol != "https") {
                throw SourceException("The server address must start with http:// or https://.")
            }
            var path = parsed.path ?: ""
            // Suffixes are matched case-insensitively anywhere in the path. The first match in
            // list order cuts off that suffix and everything after it.
            for (s in listOf("/player_api.php", "/get.php", "/xmltv.php", "/panel_api.php", "/c/")) {
                val i = path.indexOf(s, ignoreCase = true)
                if (i >= 0) { path = path.substring(0, i); break }
            }
            // URL.port is -1 when no port is given, so a port appears only when the address states
            // one explicitly.
            val port = if (parsed.port > 0) ":${parsed.port}" else ""
            return "${parsed.protocol}://${parsed.host}$port${path.trimEnd('/')}"
        }

        /** Pulls username/password out of an Xtream-shaped playlist URL. */
        fun credentialsFromUrl(url: String): Pair<String?, String?> {
            // A parse failure returns a pair of nulls. Each missing query parameter is null on its
            // own.
            val u = runCatching { Uri.parse(if (url.contains("://")) url else "http://$url") }.getOrNull()
                ?: return null to null
            return runCatching {
                u.getQueryParameter("username") to u.getQueryParameter("password")
            }.getOrDefault(null to null)
        }
    }
}
