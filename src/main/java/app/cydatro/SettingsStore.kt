/*
 * Keeps the app settings in memory and in the settings table, and hides adult content behind a
 * four-digit PIN. Every change goes through save, which merges a JSON patch over the current
 * settings, recomputes the PIN flag, persists the result and notifies onChanged. unlock, setPin
 * and forgetPin call save after their own checks. The PIN hash, failure count and lockout deadline
 * are shared state guarded by the instance lock.
 */
package app.cydatro

import android.util.Log
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Owns the app settings and the adult-content PIN. The PIN itself is stored as a salted SHA-256
 * in the settings table and never returned to any caller; only a has-pin flag leaves this class.
 */
class SettingsStore(private val db: Db, private val default24h: Boolean) {

    /** Called when settings change. */
    var onChanged: ((AppSettings) -> Unit)? = null
    /**
     * Wrong entries since the last success or lockout; reset to 0 when it reaches PIN_TRIES.
     */
    private var pinFails = 0
    /**
     * Deadline, in now() terms, before which checkPin refuses every entry; 0 means no lockout.
     */
    private var pinWaitUntil = 0L
    /**
     * Encoded "salt-hex:hash" PIN, or null when none is set; whether it is null alone decides the
     * adultPin flag.
     */
    private var pin: String?
    @Volatile var current: AppSettings
        private set

    init {
        pin = db.read { it.text("SELECT value FROM settings WHERE key = 'adultPin'") }
        val stored = db.read { it.text("SELECT value FROM settings WHERE key = 'app'") }
        // Missing or unparseable stored settings fall back to defaults instead of failing
        // construction.
        current = stored?.let {
            runCatching { AppSettings.fromJson(JSONObject(it), default24h) }.getOrNull()
        } ?: AppSettings(clock24h = default24h)
        current.normalize()
        // The PIN, and the hidden adult category it manages, begin restart-locked.
        current.adultPin = pin != null
        // With a PIN set, content is always hidden after a restart, whatever value was stored.
        if (pin != null) current.showAdult = false
    }

    /** Applies a partial patch, normalizes it, and persists it. The adult PIN only moves via [unlock]/[setPin]. */
    @Synchronized
    fun update(patch: JSONObject): AppSettings = save(patch, unlocking = false)

    @Synchronized
    private fun save(patch: JSONObject, unlocking: Boolean): AppSettings {
        val merged = current.toJson()
        // Only keys already present in the current settings are taken; for example
        // {"showAdult":true,"bogus":1} keeps showAdult and drops bogus.
        for (key in patch.keys()) if (merged.has(key)) merged.put(key, patch.get(key))
        val settings = AppSettings.fromJson(merged, default24h)
        settings.normalize()
        // Recomputed from pin, so a patch can never set or clear adultPin itself.
        settings.adultPin = pin != null
        // The hidden adult category can only appear through the PIN: refuse to turn it on while a PIN is set,
        // unless unlocking.
        if (settings.showAdult && !current.showAdult && settings.adultPin && !unlocking) {
            throw SourceException("Enter the PIN to show adult content.")
        }
        current = settings
        db.write {
            it.exec(
                "INSERT INTO settings (key, value) VALUES ('app', ?1) ON CONFLICT(key) DO UPDATE SET value = excluded.value",
                settings.toJson().toString(),
            )
        }
        // Runs after the write, still inside the lock.
        onChanged?.invoke(settings)
        return settings
    }

    // MARK: --- Adult-content PIN ---

    @Synchronized
    fun checkPin(entered: String?) {
        // With no PIN set, any entry, even null, is accepted.
        val stored = pin ?: return
        val now = now()
        // During a lockout, entries are rejected without being checked or counted.
        if (now < pinWaitUntil) {
            throw SourceException("Too many wrong PINs. Try again in ${pinWaitUntil - now} seconds.")
        }
        if (entered != null && isPin(entered) && pinMatches(stored, entered)) {
            pinFails = 0
            return
        }
        pinFails += 1
        // Example: the fifth consecutive wrong entry resets pinFails to 0 and sets pinWaitUntil to
        // now + 30, so further tries throw until that deadline.
        if (pinFails >= PIN_TRIES) {
            pinFails = 0
            pinWaitUntil = now + PIN_WAIT_SECONDS
            throw SourceException("Too many wrong PINs. Try again in $PIN_WAIT_SECONDS seconds.")
        }
        throw SourceException("Wrong PIN.")
    }

    /** Reveals the adult content. Always requires the PIN; returns the new settings. */
    @Synchronized
    fun unlock(entered: String?): AppSettings {
        // Throws on a wrong PIN before anything changes; unlocking = true lets save pass the
        // show-adult guard.
        checkPin(entered)
        return save(JSONObject().put("showAdult", true), unlocking = true)
    }

    /** Hides the adult category without prompting and without dropping the PIN. A no-op when nothing is displayed,
     *  when no PIN is set, or when already locked. The flag is persisted off the calling thread; a failed persist
     *  only logs, it never throws. */
    fun lockAdult() {
        synchronized(this) {
            if (pin == null || !current.showAdult) return
            // Hides the content in memory at once, so readers of current see it locked before the
            // persist runs.
            current = current.copy(showAdult = false)
        }
        thread(name = "adult-lock") {
            // An empty patch re-saves current, so this only persists the showAdult = false set
            // above.
            runCatching { update(JSONObject()) }.onFailure { Log.w("CydaTro", "Adult lock failed", it) }
        }
    }

    /** Sets, changes, or (with a null [newPin]) removes the PIN. Setting a PIN also hides the content. */
    @Synchronized
    fun setPin(currentPin: String?, newPin: String?): AppSettings {
        // Checked before the current PIN, so a malformed new PIN throws without counting a
        // failure.
        if (newPin != null && !isPin(newPin)) throw SourceException("The PIN must be 4 digits.")
        // Changing or removing an existing PIN needs that PIN first; with no PIN set, removing one
        // returns current unchanged.
        if (pin != null) checkPin(currentPin) else if (newPin == null) return current

        val encoded = newPin?.let {
            // A fresh 16-byte random salt per PIN makes the same digits encode differently each
            // time.
            val salt = ByteArray(16).also { s -> SecureRandom().nextBytes(s) }
            hashPin(it, salt)
        }
        db.write {
            if (encoded == null) it.exec("DELETE FROM settings WHERE key = 'adultPin'")
            else it.exec(
                "INSERT INTO settings (key, value) VALUES ('adultPin', ?1) " +
                    "ON CONFLICT(key) DO UPDATE SET value = excluded.value",
                encoded,
            )
        }
        pin = encoded
        // Removal sends an empty patch; save still recomputes adultPin as false.
        val patch = if (encoded == null) JSONObject() else JSONObject().put("showAdult", false)
        return save(patch, unlocking = false)
    }

    /** Recovery: drops the PIN and re-hides the content. */
    @Synchronized
    fun forgetPin() {
        if (pin == null) return
        db.write { it.exec("DELETE FROM settings WHERE key = 'adultPin'") }
        pin = null
        // Also clears any lockout, because the PIN it guarded is gone.
        pinFails = 0
        pinWaitUntil = 0L
        save(JSONObject().put("showAdult", false), unlocking = false)
    }

    private companion object {
        const val PIN_TRIES = 5
        const val PIN_WAIT_SECONDS = 30

        /**
         * Exactly four ASCII digits; "12a4" and "12345" both fail.
         */
        fun isPin(p: String) = p.length == 4 && p.all { it in '0'..'9' }

        // The stored form is "salt-hex:hash" SHA-256.
        fun hashPin(pin: String, salt: ByteArray): String {
            val sha = MessageDigest.getInstance("SHA-256")
            sha.update(salt)
            sha.update(pin.toByteArray(Charsets.UTF_8))
            return hex(salt) + ":" + hex(sha.digest())
        }

        fun pinMatches(stored: String, pin: String): Boolean {
            // A stored value with no colon yields an empty salt and a false result.
            val saltHex = stored.substringBefore(':', missingDelimiterValue = "")
            if (saltHex.isEmpty() || saltHex.length % 2 != 0) return false
            val salt = runCatching {
                // A non-hex pair makes toInt throw, which is caught and treated as a mismatch.
                ByteArray(saltHex.length / 2) { o -> saltHex.substring(o * 2, o * 2 + 2).toInt(16).toByte() }
            }.getOrNull() ?: return false
            // Re-encodes the entry with the stored salt and compares the whole "salt:hash" string,
            // so salt and hash must both match.
            val candidate = hashPin(pin, salt).toByteArray(Charsets.UTF_8)
            val expected = stored.toByteArray(Charsets.UTF_8)
            return MessageDigest.isEqual(candidate, expected)
        }

        /**
         * Each byte becomes two lowercase digits, negative bytes included (-1 gives ff), so a
         * 16-byte salt is 32 characters.
         */
        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    }
}
