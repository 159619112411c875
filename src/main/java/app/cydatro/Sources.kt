/*
 * Extension helpers that read loosely typed provider data and mask credentials in text. redact
 * rewrites path segments and query parameters that carry logins. The s, l and d getters on maps
 * and JSON objects turn string, numeric or boolean values into nullable strings, longs and
 * doubles, and return null instead of throwing on unreadable input.
 */
package app.cydatro

import org.json.JSONArray
import org.json.JSONObject

// Helper extensions used while parsing untrusted provider responses.

// Redacts common credentialed URL shapes.
private val pathCreds = Regex("/(live|movie|series|timeshift)/[^/\\s]+/[^/\\s]+/", RegexOption.IGNORE_CASE)
private val queryCreds = Regex("\\b(username|password|user|pass|token|play_token|mac)=[^&\\s\"';]+", RegexOption.IGNORE_CASE)
fun redact(s: String): String {
    var out = pathCreds.replace(s, "/$1/***/***/")
    out = queryCreds.replace(out, "$1=***")
    return out
}

// Loose typed getters for provider data, which freely mixes string and numeric encodings.
fun Map<String, String?>.s(k: String): String? = clean(this[k])

fun Map<String, String?>.l(k: String): Long? {
    val v = this[k] ?: return null
    val t = v.trim()
    // Decimals are truncated toward zero, so "12.9" gives 12.
    t.toLongOrNull()?.let { return it }
    return t.toDoubleOrNull()?.toLong()
}

fun Map<String, String?>.d(k: String): Double? {
    val v = this[k] ?: return null
    // NaN and infinities become null.
    return v.trim().toDoubleOrNull()?.takeIf { it.isFinite() }
}

fun JSONObject.s(k: String): String? {
    if (!has(k) || isNull(k)) return null
    return when (val v = get(k)) {
        is String -> clean(v)
        is Boolean -> if (v) "1" else "0"
        is Number -> v.toString()
        else -> null
    }
}

fun JSONObject.l(k: String): Long? {
    val s = s(k) ?: return null
    return s.toLongOrNull() ?: s.toDoubleOrNull()?.toLong()
}

fun JSONObject.d(k: String): Double? {
    val s = s(k) ?: return null
    return s.toDoubleOrNull()?.takeIf { it.isFinite() }
}

fun JSONObject.firstString(k: String): String? {
    val v = opt(k)
    when (v) {
        is String -> return clean(v)
        is JSONArray -> for (i in 0 until v.length()) {
            // Takes the first String element whose clean result is non-null; elements of other
            // types are skipped.
            clean(v.opt(i) as? String)?.let { return it }
        }
    }
    return null
}
