/*
 * Holds the app's user preferences and converts them to and from JSON. fromJson reads each field
 * by name, falling back to a default when the key is missing, and rebuilds the nested category
 * order through orderOf. normalize then clamps numbers, resets unknown choices and caps list
 * sizes, with normalOrder bounding the order map. toJson writes each field under its own name and
 * uses orderJson for the order map. The fields are mutable, so normalize changes the instance in
 * place rather than returning a copy.
 */
package app.cydatro

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** User preferences, persisted as simple JSON. Defaults apply for missing fields. */
data class AppSettings(
    /** EPG window, in days. */
    var epgPastDays: Int = 2,
    var epgFutureDays: Int = 3,
    var playlistRefreshHours: Int = 24,
    var epgRefreshHours: Int = 12,

    /** mpv video decoding mode. */
    var hwdec: String = "auto-safe",
    /** Deinterlacing mode. */
    var deinterlace: String = "auto",
    var audioChannels: String = "auto-safe",
    var liveBufferMb: Int = 256,

    /** Blank means [DEFAULT_UA] is used. */
    var userAgent: String = "",
    var clock24h: Boolean = true,
    var startScreen: String = "guide",
    var previewOnFocus: Boolean = false,
    var volume: Double = 100.0,

    /** Live number label: "provider" or "sequential". */
    var channelNumbers: String = "provider",
    var resumeLastChannel: Boolean = false,
    var showAdult: Boolean = false,
    var adultPin: Boolean = false,

    /** Hides empty guide slots. ON by default. */
    var hideEmptySlots: Boolean = true,
    /** Last selected Live TV category ("all" = all channels). */
    var liveGroup: String = "all",
    /** Pinned provider groups. */
    var pinnedGroups: List<String> = emptyList(),
    /** Pinned categories, as keys containing ':'. */
    var pinnedKeys: List<String> = emptyList(),
    /** Ids of one-time hints already shown. */
    var hintsSeen: List<String> = emptyList(),
    var translateSubs: Boolean = false,
    var translateTo: String = "es",
    var translateKey: String = "",
    /** Frame-rate matching for video. OFF by default. */
    var matchRefreshRate: Boolean = false,
    /** User order of category ids: key → kind ("live" / "movie" / "series") → list of ids.
     *  Empty by default. */
    var groupOrder: Map<String, Map<String, List<String>>> = emptyMap(),
) {
    /**
     * When clean() gives null for the stored userAgent, DEFAULT_UA is sent instead. The stored
     * field itself is left unchanged.
     */
    val effectiveUserAgent: String
        get() = userAgent.clean() ?: DEFAULT_UA

    /**
     * Adult content counts as locked only when the PIN option is on and adult content is not
     * already shown. For example, adultPin=true with showAdult=false gives true.
     */
    val adultLocked: Boolean get() = adultPin && !showAdult

    /** Clamps values and bounds the lists so a hand-edited or corrupt settings file
     *  cannot grow unbounded (24 groups, 48 keys, 32 hints, 200-char key). */
    fun normalize() {
        // Past days may be 0, but future days must be at least 1. For example, -3 past days
        // becomes 0, and 0 future days becomes 1.
        epgPastDays = epgPastDays.coerceIn(0, 14)
        epgFutureDays = epgFutureDays.coerceIn(1, 14)
        // Both refresh intervals range from 1 hour to 336 hours (14 days).
        playlistRefreshHours = playlistRefreshHours.coerceIn(1, 24 * 14)
        epgRefreshHours = epgRefreshHours.coerceIn(1, 24 * 14)
        // For example, a buffer of 4096 MB is cut to 2048, and 10 MB is raised to 32.
        liveBufferMb = liveBufferMb.coerceIn(32, 2048)
        volume = volume.coerceIn(0.0, 150.0)
        // Any value outside the listed screens, including a differently cased one such as "Guide",
        // falls back to "guide".
        if (startScreen !in listOf("home", "guide", "live", "movies", "series"))
            startScreen = "guide"
        if (channelNumbers !in listOf("provider", "sequential"))
            channelNumbers = "provider"
        // liveGroup: blank or longer than 24 chars → "all".
        liveGroup = liveGroup.trim().let { if (it.isEmpty() || it.length > 24) "all" else it }
        // Entries are trimmed before de-duplication, so " News" and "News" collapse into one. Only
        // the first 24 survive, in their stored order.
        pinnedGroups = pinnedGroups.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(24)
        // A key must contain ':' and be 3 to 160 characters long after trimming. "a:b" is kept;
        // "ab" and ":" are dropped.
        pinnedKeys = pinnedKeys.map { it.trim() }.filter { it.length in 3..160 && ':' in it }
            .distinct().take(48)
        // Blank ids and ids longer than 40 characters are dropped. At most 32 distinct ids are
        // kept.
        hintsSeen = hintsSeen.mapNotNull { it.trim().takeIf(String::isNotEmpty)?.takeIf { id -> id.length <= 40 } }
            .distinct().take(32)
        // The regex must match the whole string and requires a lowercase base code. "en-US" is
        // kept, but "EN" or "english" resets to "es".
        translateTo = translateTo.trim().takeIf { it.matches(LANGUAGE_CODE) } ?: "es"
        translateKey = translateKey.trim().take(200)
        // The bounded map replaces the stored one, so keys, kinds or ids dropped here are lost on
        // the next toJson.
        groupOrder = normalOrder(groupOrder)
    }

    /**
     * Lists become JSON arrays, and groupOrder becomes nested objects through orderJson.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("epgPastDays", epgPastDays)
        .put("epgFutureDays", epgFutureDays)
        .put("playlistRefreshHours", playlistRefreshHours)
        .put("epgRefreshHours", epgRefreshHours)
        .put("hwdec", hwdec)
        .put("deinterlace", deinterlace)
        .put("audioChannels", audioChannels)
        .put("liveBufferMb", liveBufferMb)
        .put("userAgent", userAgent)
        .put("clock24h", clock24h)
        .put("startScreen", startScreen)
        .put("previewOnFocus", previewOnFocus)
        .put("volume", volume)
        .put("channelNumbers", channelNumbers)
        .put("resumeLastChannel", resumeLastChannel)
        .put("showAdult", showAdult)
        .put("adultPin", adultPin)
        .put("hideEmptySlots", hideEmptySlots)
        .put("liveGroup", liveGroup)
        .put("pinnedGroups", JSONArray(pinnedGroups))
        .put("pinnedKeys", JSONArray(pinnedKeys))
        .put("hintsSeen", JSONArray(hintsSeen))
        .put("translateSubs", translateSubs)
        .put("translateTo", translateTo)
        .put("translateKey", translateKey)
        .put("matchRefreshRate", matchRefreshRate)
        .put("groupOrder", orderJson(groupOrder))

    companion object {
        const val DEFAULT_UA: String = "CydaTro/0.1 (Linux; Android)"
        /** ISO language code: "es", "en-US", "fil". Rejects URL-shaped or arbitrary strings. */
        private val LANGUAGE_CODE = Regex("[a-z]{2,3}(-[A-Za-z]{2,4})?")

        /** Order map → nested JSONObjects of arrays. */
        @Throws(JSONException::class)
        fun orderJson(order: Map<String, Map<String, List<String>>>): JSONObject =
            JSONObject().apply {
                // Each outer key maps to an object whose fields are kinds, and each kind holds an
                // array of ids.
                for ((key, kinds) in order) put(key, JSONObject().apply {
                    for ((kind, ids) in kinds) put(kind, JSONArray(ids))
                })
            }

        // A null object yields an empty map. Values under outer keys that are not objects are
        // skipped, and so are kind values that are not arrays.
        fun orderOf(json: JSONObject?): Map<String, Map<String, List<String>>> =
            if (json == null) emptyMap() else buildMap {
                for (key in json.keys()) {
                    val kinds = json.optJSONObject(key) ?: continue
                    put(key, buildMap {
                        for (kind in kinds.keys())
                            // Array entries are read with optString without filtering. Empty or
                            // oversized ids survive until normalOrder is applied.
                            kinds.optJSONArray(kind)?.let { arr ->
                                put(kind, List(arr.length()) { arr.optString(it) })
                            }
                    })
                }
            }

        /** Bounds a user order map: at most 20 keys of up to 80 chars, only the kinds
         *  "live" / "movie" / "series", up to 3000 distinct ids of up to 64 chars each,
         *  dropping empty entries. */
        fun normalOrder(order: Map<String, Map<String, List<String>>>):
            Map<String, Map<String, List<String>>> = buildMap {
            // Keys are visited in the input map's iteration order, so which 20 keys survive
            // depends on that order.
            for ((key, kinds) in order) {
                if (key.isEmpty() || key.length > 80) continue
                val keptKinds = buildMap {
                    for ((kind, ids) in kinds) {
                        // Kinds other than these three are discarded.
                        if (kind !in listOf("live", "movie", "series")) continue
                        // Ids are filtered before de-duplication and then capped at 3000. A list
                        // of 5000 valid distinct ids keeps its first 3000.
                        val keptIds = ids.filter { it.isNotEmpty() && it.length <= 64 }
                            .distinct().take(3000)
                        // A kind whose ids were all dropped is omitted, and a key left with no
                        // kinds is omitted too.
                        if (keptIds.isNotEmpty()) put(kind, keptIds)
                    }
                }
                if (keptKinds.isNotEmpty()) put(key, keptKinds)
                // The size check runs only after a key is added, so the loop stops as soon as the
                // 20th key is stored.
                if (size == 20) break
            }
        }

        // Values are taken exactly as stored, without clamping. normalize is what bounds them. The
        // 24-hour clock default comes from the caller, so a missing clock24h follows the
        // default24h argument.
        fun fromJson(json: JSONObject, default24h: Boolean): AppSettings = AppSettings(
            epgPastDays = json.optInt("epgPastDays", 2),
            epgFutureDays = json.optInt("epgFutureDays", 3),
            playlistRefreshHours = json.optInt("playlistRefreshHours", 24),
            epgRefreshHours = json.optInt("epgRefreshHours", 12),
            hwdec = json.optString("hwdec", "auto-safe"),
            deinterlace = json.optString("deinterlace", "auto"),
            audioChannels = json.optString("audioChannels", "auto-safe"),
            liveBufferMb = json.optInt("liveBufferMb", 256),
            userAgent = json.optString("userAgent", ""),
            clock24h = json.optBoolean("clock24h", default24h),
            startScreen = json.optString("startScreen", "guide"),
            previewOnFocus = json.optBoolean("previewOnFocus", false),
            volume = json.optDouble("volume", 100.0),
            channelNumbers = json.optString("channelNumbers", "provider"),
            resumeLastChannel = json.optBoolean("resumeLastChannel", false),
            showAdult = json.optBoolean("showAdult", false),
            hideEmptySlots = json.optBoolean("hideEmptySlots", true),
            liveGroup = json.optString("liveGroup", "all"),
            pinnedGroups = json.optJSONArray("pinnedGroups")?.let { a ->
                List(a.length()) { a.optString(it) }
            } ?: emptyList(),
            pinnedKeys = json.optJSONArray("pinnedKeys")?.let { a ->
                List(a.length()) { a.optString(it) }
            } ?: emptyList(),
            hintsSeen = json.optJSONArray("hintsSeen")?.let { array ->
                List(array.length()) { array.optString(it) }
            } ?: emptyList(),
            translateSubs = json.optBoolean("translateSubs", false),
            translateTo = json.optString("translateTo", "es"),
            translateKey = json.optString("translateKey", ""),
            matchRefreshRate = json.optBoolean("matchRefreshRate", false),
            groupOrder = orderOf(json.optJSONObject("groupOrder")),
        )
    }
}
