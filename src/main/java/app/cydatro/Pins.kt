package app.cydatro

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the guide pins convergent across devices and accounts.
 *
 * Pins live in settings twice: as local group ids (pinnedGroups) and, because group ids
 * mean nothing on another account, as per-channel "account:externalId" keys (pinnedKeys).
 * Whenever one of the two changes, the other is re-derived from it.
 */
class Pins(
    private val db: Db,
    private val settings: SettingsStore,
    private val sources: SourceManager
) {
    private val lock = Any()
    /**
     * Last settings values seen; onSettings compares against them to tell which list changed.
     */
    private var groups = emptyList<String>()
    private var keys = emptyList<String>()

    fun start() {
        migrate()
        synchronized(lock) {
            groups = settings.current.pinnedGroups
            keys = settings.current.pinnedKeys
        }
        resolve()
    }

    private class Maps(val keyOf: Map<String, String>, val idOf: Map<String, String>)

    /** "account:externalId" ↔ local category id for all live groups. */
    private fun map(): Maps {
        /**
         * Username is passed only for xtream and stalker sources.
         */
        val accounts = sources.list().associate {
            it.id to sources.accountKey(
                it.kind, it.url,
                if (it.kind == "xtream" || it.kind == "stalker") it.username else null
            )
        }
        val keyOf = HashMap<String, String>()
        val idOf = HashMap<String, String>()
        for ((id, sid, ext) in db.read { c ->
            c.query("SELECT id, source_id, ext_id FROM categories WHERE kind = 'live'") {
                Triple(it.getLong(0), it.getLong(1), it.getText(2))
            }
        }) {
            // Categories of sources no longer listed are skipped.
            val account = accounts[sid] ?: continue
            val k = "$account:$ext"
            keyOf[id.toString()] = k
            // When two local groups share a key, the first one read keeps the key-to-id mapping.
            idOf.putIfAbsent(k, id.toString())
        }
        return Maps(keyOf, idOf)
    }

    /** Keys → local ids; keys without a local group are skipped. */
    private fun idsFor(keys: List<String>, idOf: Map<String, String>): List<String> =
        keys.mapNotNull { idOf[it] }.distinct().take(MAX_GROUPS)

    /**
     * Local ids → keys.
     *
     * The locally resolvable keys are replaced, in pin order, by the keys of the currently
     * pinned groups; keys without a local group are kept at their relative position, and
     * remaining pinned groups are appended.
     */
    private fun keysFor(groups: List<String>, keys: List<String>, m: Maps): List<String> {
        // For example, keys [A, X, B] with X from another account and groups now mapping to [C, A]
        // give [C, X, A]. With groups mapping to [C] alone, B is dropped and the result is [C, X].
        val myKeysHere = groups.mapNotNull { m.keyOf[it] }.distinct()
        val redirect = ArrayDeque(myKeysHere)
        val reordered = keys.mapNotNull { k ->
            when {
                k !in m.idOf -> k                          // another account's pin
                redirect.isNotEmpty() -> redirect.removeFirst()
                else -> null                               // surplus local pin
            }
        } + redirect                                       // new pins go to the end
        // distinct drops repeated keys before the cap.
        return reordered.distinct().take(MAX_KEYS)
    }

    /** Settings changed: keep the two representations convergent. */
    fun onSettings(s: AppSettings) {
        var ownKeys: List<String>? = null
        var ownGroups: List<String>? = null
        synchronized(lock) {
            // The snapshot is updated before the early return, so the next call compares against
            // these values.
            val diffKeys = s.pinnedKeys != keys
            val diffGroups = s.pinnedGroups != groups
            keys = s.pinnedKeys
            groups = s.pinnedGroups
            if (!diffKeys && !diffGroups) return // nothing changed

            val m = map()
            // When both lists changed, the keys win and the group ids are re-derived from them.
            if (diffKeys) {
                // keys changed → re-derive the local group ids
                idsFor(s.pinnedKeys, m.idOf).takeIf { it != s.pinnedGroups }?.let { ownGroups = it }
            } else {
                // groups changed → re-derive the keys
                keysFor(s.pinnedGroups, s.pinnedKeys, m).takeIf { it != s.pinnedKeys }?.let { ownKeys = it }
            }
        }
        // Written after the lock is released, so settings.update never runs under it.
        ownGroups?.let { update("pinnedGroups", it) }
        ownKeys?.let { update("pinnedKeys", it) }
    }

    /** Re-derives the local group pins from the keys against the local groups. */
    fun resolve() {
        var ownGroups: List<String>? = null
        synchronized(lock) {
            val s = settings.current
            // Without keys the group pins are left as they are, not cleared.
            if (s.pinnedKeys.isEmpty()) return
            idsFor(s.pinnedKeys, map().idOf).takeIf { it != s.pinnedGroups }?.let { ownGroups = it }
        }
        ownGroups?.let { update("pinnedGroups", it) }
    }

    /**
     * One-time merge (flag pinsSynced) into the synced key list: the base profile's keys
     * first, then this device's keys, then the keys of its pinned groups.
     */
    private fun migrate() {
        // Any stored flag value counts as done.
        if (db.read { c -> c.text("SELECT value FROM settings WHERE key = 'pinsSynced'") } != null) return
        val s = settings.current
        val merged = baseKeys().toMutableList()
        for (k in s.pinnedKeys) if (k !in merged) merged.add(k)
        val m = map()
        for (id in s.pinnedGroups) m.keyOf[id]?.let { k -> if (k !in merged) merged.add(k) }
        val keys = merged.take(MAX_KEYS)

        // publish only a change
        if (keys != s.pinnedKeys) update("pinnedKeys", keys)
        // DO NOTHING leaves an existing flag row untouched.
        db.write { c ->
            c.exec("INSERT INTO settings (key, value) VALUES ('pinsSynced', '1') ON CONFLICT(key) DO NOTHING")
        }
        if (keys.isNotEmpty()) {
            Log.i("CydaTro", "Guide pins now sync with the account (${keys.size})")
        }
    }

    /** Pinned keys from the stored base profile (cloudBase). */
    private fun baseKeys(): List<String> = runCatching {
        // Missing or malformed JSON yields an empty list.
        val raw = db.read { c -> c.text("SELECT value FROM settings WHERE key = 'cloudBase'") } ?: return emptyList()
        val keys = JSONObject(raw).optJSONObject("settings")?.optJSONArray("pinnedKeys") ?: return emptyList()
        (0 until keys.length()).map { keys.optString(it) }.filter { it.isNotEmpty() }.distinct()
    }.getOrDefault(emptyList())

    private fun update(key: String, value: List<String>) {
        settings.update(JSONObject().put(key, JSONArray(value)))
    }

    private companion object {
        // caps on the pinned group ids and pinned keys
        const val MAX_GROUPS = 24
        const val MAX_KEYS = 48
    }
}
