/*
 * Keeps one user's settings and playlists in step across devices by storing an AES-GCM sealed JSON
 * document in a remote row and merging it three ways against the local database and the last
 * synced copy. Sign-in, sign-out, manual sync, the debounced touch and the periodic tick each run
 * while holding the one-permit gate, so only one of them talks to the server at a time. The lock
 * guards the small status and token fields. syncCore reads the row, opens it, snapshots the
 * database, merges, writes the result back locally, then saves with a revision check and retries
 * when another device saved first. A TV gets the account from a signed-in phone: the phone scans a
 * link carrying the TV's public key, checks a typed code, and posts a sealed one-time token plus
 * the data key to the TV over the local network. Each status change is published to the hub as the
 * JSON from stateJson.
 */
package app.cydatro

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import androidx.sqlite.execSQL
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Keeps settings and playlists in step between devices through a Supabase
 * project. The data travels as one client-side encrypted document that is
 * merged three-way against the last synced copy. A TV signs in through a
 * key-exchange handoff from a signed-in phone.
 */
class CloudSync(private val ctx: Context, private val core: Core) {
    /**
     * Reads the base URL and API key from the bundled asset. A missing file, bad JSON, a URL that
     * is not http or https, or an empty key all leave this null, and the public entry points that
     * check it then behave as if the cloud were switched off.
     */
    private val config: Pair<String, String>? = runCatching {
        val root = JSONObject(ctx.assets.open("www/cloud.json").bufferedReader().use { it.readText() })
        val url = root.optString("url").trim().trimEnd(*charArrayOf())
        val key = root.optString("key").trim()
        if (!url.startsWith("https://") && !url.startsWith("http://")) null
        else if (key.isEmpty()) null
        else Pair(url, key)
    }.getOrNull()

    /**
     * A single daemon thread runs both the periodic tick and the debounced syncs, so those two
     * never overlap each other. Being a daemon, it does not keep the process alive.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "playpal-cloud").apply { isDaemon = true }
    }
    /**
     * One permit covers every conversation with the server that changes account or sync state.
     * User actions block on acquire. The timer's tick and syncQuietly use tryAcquire and back off,
     * so the single timer thread is never parked waiting.
     */
    private val gate = Semaphore(1)
    /**
     * Monitor for status, error, access, accessUntil and soon, and for swapping account. It is
     * held only briefly and is not held across the network calls made in this class.
     */
    private val lock = Any()
    /**
     * The pending debounced sync. touch cancels it and schedules a new one, so a burst of local
     * edits leads to a single sync.
     */
    private var soon: ScheduledFuture<*>? = null

    // status, error, access and accessUntil are guarded by lock.
    @Volatile private var account: Account? = if (config != null) loadAccount() else null
    /**
     * Takes the values idle, syncing, offline, signin or error. stateJson reports idle whenever no
     * account is set, whatever this holds.
     */
    private var status = "idle"
    private var error: String? = null
    /**
     * A bearer token kept only in memory. accessUntil is its absolute expiry, in the same unit as
     * now(). accessToken refreshes it once less than 60 of those units remain.
     */
    private var access: String? = null
    private var accessUntil = 0L

    // A scanned TV sign-in waiting for the user to confirm it.
    private val tvRequests = AtomicLong()
    /**
     * Only one request is held at a time. A new scan replaces it, and a successful approval or a
     * cancel clears it.
     */
    @Volatile private var tv: TvRequest? = null

    /**
     * The signed-in user, persisted as JSON under the 'cloud' settings key. dataKey is the 32-byte
     * AES key that seals the document. rev is the server revision last read or written and is sent
     * as the expected revision on save. refresh, rev, kdf and lastSync are changed in place under
     * lock by accessToken and syncCore.
     */
    private class Account(
        var email: String,
        var userId: String,
        var refresh: String,
        var dataKey: ByteArray,
        var kdf: JSONObject,
        var rev: Long,
        var lastSync: Long
    )

    /**
     * A parsed auth response. until is an absolute expiry, computed in parseSession.
     */
    private class Session(val access: String, val refresh: String, val until: Long, val userId: String, val email: String)
    /**
     * One server row. data is the base64 of the sealed document, and kdf carries the
     * password-wrapped data key.
     */
    private class Row(val rev: Long, val kdf: JSONObject, val data: String)
    /**
     * fail maps this to the offline status. It covers unreachable hosts, HTTP errors and repeated
     * save conflicts.
     */
    private class OfflineException(message: String) : Exception(message)
    /**
     * fail maps this to the signin status, which also makes wantsSignIn true while an account is
     * still stored.
     */
    private class SignInNeededException(message: String) : Exception(message)
    /**
     * keyBytes is kept next to the decoded key because the raw encoding feeds both the expected
     * code and the handoff salt.
     */
    private class TvRequest(
        val id: Long,
        val address: String,
        val keyBytes: ByteArray,
        val key: PublicKey,
        val name: String
    )

    /** True when the app ships with a cloud configuration. */
    val enabled: Boolean get() = config != null
    /**
     * True as soon as an account is loaded or adopted, even while its token refresh is failing.
     */
    val signedIn: Boolean get() = account != null
    /**
     * True when no account is stored, and also when an account exists but the server refused its
     * refresh token.
     */
    val wantsSignIn: Boolean get() = config != null && synchronized(lock) { account == null || status == "signin" }

    /**
     * Schedules the tick every 120 seconds, starting 120 seconds from now. runCatching keeps one
     * failing run from throwing out of the task, since a scheduled executor stops repeating a
     * fixed-delay task after it throws. A stored account also gets a sync a few seconds after
     * start.
     */
    fun start() {
        if (config == null) return
        timer.scheduleWithFixedDelay({ runCatching { tick() } }, 120, 120, TimeUnit.SECONDS)
        if (signedIn) touch()
    }

    /**
     * Builds the state for the UI under lock, so the account, status and error belong to one
     * moment. lastSync is left out while it is zero, and status and error are masked when signed
     * out. A pending TV request adds its name and id.
     */
    fun stateJson(): String = synchronized(lock) {
        val a = account
        val request = tv
        JSONObject()
            .put("enabled", config != null)
            .put("signedIn", a != null)
            .putOpt("email", a?.email)
            .put("status", if (a == null) "idle" else status)
            .putOpt("error", if (a == null) null else error)
            .putOpt("lastSync", a?.lastSync?.takeIf { it > 0 })
            .putOpt("", request?.let { JSONObject().put("name", it.name).put("", it.id) })
            .toString()
    }

    /**
     * Publishes only when the status or message actually changes. This keeps the 120-second tick,
     * which sets idle again and again, from flooding the hub.
     */
    private fun setStatus(value: String, message: String?) {
        val changed = synchronized(lock) {
            if (status == value && error == message) false else true.also {
                status = value
                error = message
            }
        }
        if (changed) core.hub.publish("cloud", stateJson())
    }

    /** Schedules a sync shortly after a local change. */
    fun touch() {
        // Without an account there is nothing to upload, so local edits made while signed out are
        // only picked up by the first sync after sign-in.
        if (config == null || account == null) return
        synchronized(lock) {
            // cancel(false) lets a sync that has already started finish. For example, edits at 0,
            // 1 and 2 seconds leave one sync, at about 5 seconds.
            soon?.cancel(false)
            soon = timer.schedule({ syncQuietly() }, 3, TimeUnit.SECONDS)
        }
    }

    /**
     * Validates the input, then signs up or signs in with a password. It then finds the cloud row
     * with the new token. Without a row, a fresh random data key is wrapped under the password.
     * With a row, the stored key is unwrapped. When that fails, a "locked" reply is returned
     * unless fresh is set. Sign-up without an immediate session returns a "confirm" reply. Each
     * reply carries the current state.
     */
    @Throws(SourceException::class, InterruptedException::class, GeneralSecurityException::class, JSONException::class)
    fun signIn(emailIn: String?, password: String?, create: Boolean, fresh: Boolean): JSONObject {
        if (config == null) throw SourceException(NOT_SET_UP)
        val email = emailIn?.trim().orEmpty()
        val secret = password.orEmpty()
        // A loose check only. The server's own email rules surface through authError.
        if (!email.contains('@') || email.length < 3) throw SourceException("Enter your email address.")
        // New accounts need 8 characters, while sign-in only needs a non-empty password. For
        // example, "abc" can sign in but cannot create.
        if (secret.length < if (create) 8 else 1) {
            throw SourceException(
                if (create) "Choose a password of at least 8 characters."
                else "Enter your password."
            )
        }

        // The gate is taken only after local validation, so bad input fails at once without
        // waiting on a running sync.
        gate.acquire()
        try {
            val current = account
            // Re-entering the password for the same email is allowed, which is how a signin status
            // is cleared. A different email, or any sign-up while signed in, is refused.
            if (current != null && (create || !current.email.equals(email, true))) {
                throw SourceException("Signed in as ${current.email}. Sign out first to use another account.")
            }
            val (code, body) = send(
                "POST",
                if (create) "/auth/v1/signup" else "/auth/v1/token?grant_type=password",
                JSONObject().put("email", email).put("password", secret),
                null
            )
            // authError turns the server's error body into a user-facing sentence.
            if (code >= 400) throw SourceException(authError(code, body as? JSONObject, create))
            // A sign-up that returns no session still waits for email confirmation.
            if (create && (body as? JSONObject)?.optString("access_token").isNullOrEmpty()) {
                return JSONObject()
                    .put("state", JSONObject(stateJson()))
                    .put("confirm", "We emailed a link to $email. Open it to confirm your account, then sign in here.")
            }

            // parseSession falls back to the typed email when the response has no user email.
            val session = parseSession(body as? JSONObject, email)
            // The new token is passed directly because account is not set yet, and authed would
            // use the old session's token.
            val row = getRow(session.access)
            val data: ByteArray
            val kdf: JSONObject
            // First device for this account: a new key is made here and uploaded by the first sync
            // through adopt.
            if (row == null) {
                data = random(32)
                kdf = newKdf(secret, data)
            } else {
                try {
                    data = openKey(row.kdf, secret)
                    kdf = row.kdf
                } catch (e: Exception) {
                    // Only a crypto failure or undecodable base64 means the password does not open
                    // the key. Other errors, such as JSON problems, propagate unchanged.
                    if (e !is GeneralSecurityException && e !is IllegalArgumentException) throw e
                    // The stored key does not open with this password: only a
                    // requested fresh start replaces the cloud copy.
                    if (!fresh) return JSONObject()
                        .put("state", JSONObject(stateJson()))
                        .put(
                            "locked",
                            "Your saved TvPal data was sealed with an earlier password. " +
                                "Sign in with that password, or start fresh to replace it with this device's playlists and settings."
                        )
                    // A fresh start makes a new key and key wrapping. adopt then syncs with
                    // overwriteFirst, so the row is replaced with this device's data.
                    val freshKey = random(32)
                    return adopt(session, freshKey, newKdf(secret, freshKey), row, current, fresh = true)
                }
            }
            return adopt(session, data, kdf, row, current, fresh = false)
        } finally {
            gate.release()
        }
    }

    /**
     * Installs the session as the current account, persists it, and forgets the merge base when
     * the user changed or a fresh start was asked for. It then runs the first sync. A sync failure
     * only sets the status, so sign-in itself still succeeds and returns the state.
     */
    private fun adopt(
        session: Session,
        data: ByteArray,
        kdf: JSONObject,
        row: Row?,
        current: Account?,
        fresh: Boolean
    ): JSONObject {
        // The stored rev and lastSync are kept only when the same user signs in again without a
        // fresh start. Otherwise rev comes from the row, so the first save's expected revision
        // matches the server; with no row it is 0.
        val sameUser = current != null && current.userId == session.userId && !fresh
        val next = Account(
            session.email,
            session.userId,
            session.refresh,
            data,
            kdf,
            rev = if (sameUser) current.rev else row?.rev ?: 0L,
            lastSync = if (sameUser) current.lastSync else 0L
        )
        synchronized(lock) {
            account = next
            access = session.access
            accessUntil = session.until
            status = "syncing"
            error = null
        }
        // Saved before the first sync, so the refresh token persists even if the sync is
        // interrupted.
        saveAccount(next)
        // Another account, or a fresh start, shares no merge base with this device.
        if (!sameUser) saveBase(null)
        Log.i("", "Signed in to the TvPal cloud as ${session.email}")
        try {
            // With overwriteFirst, syncCore treats the remote document as empty on its first
            // round, so this device's data wins.
            syncCore(overwriteFirst = fresh)
        } catch (e: Exception) {
            fail(e)
        }
        return JSONObject().put("state", JSONObject(stateJson()))
    }

    /**
     * Tries a last sync and a server logout, both best-effort and only logged on failure. It then
     * clears the account and this device's synced data: the cloud settings rows, every listed
     * source and the PIN. The state is published even when an exception escapes.
     */
    @Throws(SourceException::class, InterruptedException::class, JSONException::class)
    fun signOut() {
        gate.acquire()
        try {
            val current = account ?: return
            runCatching { syncCore(overwriteFirst = false) }.onFailure {
                Log.w("", "Last sync before signing out failed: ${it.message}")
            }
            // The access token is read under lock. When no token is cached, no logout request is
            // sent.
            runCatching { synchronized(lock) { access }?.let { token -> send("POST", "/auth/v1/logout?scope=local", JSONObject(), token) } }
                .onFailure { Log.w("", "Signing out of the TvPal cloud failed: ${it.message}") }
            synchronized(lock) {
                Log.i("", "Signed out of the TvPal cloud (${current.email})")
                account = null
                access = null
                status = "idle"
                error = null
                // Cleared so a later account's tick does not compare against this account's
                // snapshot.
                localHash = null
                soon?.cancel(false)
            }
            core.db.write { exec("DELETE FROM settings WHERE key IN ('cloud', 'cloudBase')") }
            // Local playlists are removed on sign-out, so the next account starts from its own
            // cloud copy.
            core.sources.list().forEach { core.sources.delete(it.id) }
            core.settings.forgetPin()
        } finally {
            gate.release()
            core.hub.publish("cloud", stateJson())
        }
    }

    /**
     * Throws only when signed out. Sync failures are reported through the status, not thrown.
     */
    @Throws(SourceException::class, InterruptedException::class)
    fun syncNow() {
        if (account == null) throw SourceException("Sign in to TvPal first.")
        gate.acquire()
        try {
            syncCore(overwriteFirst = false)
        } catch (e: Exception) {
            fail(e)
        } finally {
            gate.release()
        }
    }

    /**
     * When the gate is busy, this re-arms the debounce through touch instead of blocking the timer
     * thread, which also runs the tick.
     */
    private fun syncQuietly() {
        if (account == null) return
        if (!gate.tryAcquire()) {
            touch()
            return
        }
        try {
            syncCore(false)
        } catch (e: Exception) {
            fail(e)
        } finally {
            gate.release()
        }
    }

    // Periodic check: sync when local data changed since the last sync, or
    // when the cloud holds a revision other than the one seen last.
    @Volatile private var localHash: String? = null
    /**
     * Compares a hash of the current snapshot with localHash, which is set after each successful
     * sync. When nothing changed locally, a cheap rev-only query decides. For example, account rev
     * 7 and server rev 7 leave the status idle, while server rev 8 triggers a full sync. A local
     * change skips the query and syncs directly.
     */
    private fun tick() {
        if (account == null || !gate.tryAcquire()) return
        try {
            val unchangedHere = hash(snapshot(HashMap())) == localHash
            val changedThere = if (unchangedHere) {
                val (code, body) = authed("GET", "/rest/v1/playpal_sync?select=rev", null)
                if (code >= 400) throw OfflineException("The TvPal cloud answered HTTP $code.")
                val rev = (body as? JSONArray)?.optJSONObject(0)?.opt("")?.let { (it as? Number)?.toLong() } ?: 0L
                val current = account
                current != null && rev != current.rev
            } else false
            if (unchangedHere && !changedThere) setStatus("idle", null) else syncCore(false)
        } catch (e: Exception) {
            fail(e)
        } finally {
            gate.release()
        }
    }

    /**
     * Maps each exception to a status and message. Only unknown exceptions are logged with their
     * stack trace.
     */
    private fun fail(e: Exception) {
        when (e) {
            is OfflineException -> setStatus("offline", e.message)
            is SignInNeededException -> setStatus("signin", e.message)
            is SourceException -> setStatus("error", e.message)
            else -> {
                Log.w("", "Cloud sync failed", e)
                setStatus("error", "Sync failed: ${e.message}")
            }
        }
    }

    // ----- TV sign-in handoff -------------------------------------------------

    /** A fresh key pair for one TV sign-in handoff. */
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class)
    fun newHandoffKeys(): KeyPair = KeyPairGenerator.getInstance("").run {
        // Builds an elliptic-curve pair from the named curve. The same generator gives the TV its
        // listening pair and the phone its one-time pair in approveTvSignIn.
        initialize(ECGenParameterSpec(""))
        generateKeyPair()
    }

    /**
     * Builds the intent URI that the TV shows as a QR code. The query carries the TV's host, code,
     * base64url public key and device name. The browser fallback opens the TV's own HTTP page with
     * manual=1 when the app is not installed on the phone.
     */
    fun tvLink(host: String, code: String, keys: KeyPair): String {
        // The device name from global settings is used when set and non-blank, otherwise the model
        // name. It is cut to 40 characters before encoding.
        val name = runCatching {
            Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME)
        }.getOrNull().takeUnless { it.isNullOrBlank() } ?: Build.MODEL
        // The host and name are URL-encoded. The key uses unpadded base64url, which needs no
        // further escaping in a query.
        val listening = "" + enc(host) + "&code=$code" +
            "&key=${b64url(keys.public.encoded)}&name=${enc(name.take(40))}"
        val fallback = enc("http://$host/$code?manual=1")
        return "intent://tv-signin?$listening" +
            "#Intent;scheme=playpal;package=${ctx.packageName}" +
            ";S.browser_fallback_url=$fallback;end"
    }

    /**
     * Phone side of the handoff. The scanned link must carry a decodable public key and an address
     * that passes isLan. Otherwise the link is logged and dropped. A valid link becomes the single
     * pending request, replacing any earlier one, and the UI is told through the hub.
     */
    fun askTvSignIn(link: Uri) {
        if (config == null) return
        val address = link.getQueryParameter("").orEmpty()
        val keyBytes = runCatching {
            Base64.decode(link.getQueryParameter("key").orEmpty(), Base64.URL_SAFE)
        }.getOrNull()
        val key = keyBytes?.let { runCatching { publicKey(it) }.getOrNull() }
        if (keyBytes == null || key == null || !isLan(address)) {
            // Malformed links are dropped without telling the user.
            Log.w("", "Ignored a TV sign-in link that wasn't valid")
            return
        }
        val id = tvRequests.incrementAndGet()
        // The name is trimmed and cut to 40 characters, with a default when it is empty.
        val name = link.getQueryParameter("name").orEmpty().trim().take(40).ifEmpty { "Your TV" }
        tv = TvRequest(id, address, keyBytes, key, name)
        core.hub.publish("cloud", stateJson())
    }

    /**
     * Drops the pending request without contacting the TV.
     */
    fun cancelTvSignIn() {
        tv = null
        core.hub.publish("cloud", stateJson())
    }

    /** Returns how many playlists reached the TV. */
    fun approveTvSignIn(typed: String): JSONObject {
        // Checks the typed code against one computed from the scanned key bytes, and checks that
        // the TV's address is on this phone's network. It then syncs, asks the server function for
        // a one-time token hash, and seals that hash with the data key under a freshly agreed key.
        // Finally it posts the result to the TV. The TV's reply reports how many playlists
        // arrived.
        val request = tv ?: throw SourceException("That TV code has gone. Scan it again.")
        val current = account ?: throw SourceException("Sign in to TvPal on this phone first.")
        // The expected code is computed from the key bytes in the link, so matching what the TV
        // displays ties this approval to that key.
        val expected = tvCodeFor(request.keyBytes)
        // Keep only characters of the code alphabet, then compare in constant time.
        val normalized = typed.uppercase(Locale.ROOT).filter { it in TV_CODE_ALPHABET }
        // MessageDigest.isEqual also returns false when the lengths differ, so a short entry
        // simply fails.
        if (!MessageDigest.isEqual(
                normalized.toByteArray(Charsets.UTF_8),
                expected.toByteArray(Charsets.UTF_8)
            )
        ) {
            throw SourceException(
                "That isn't the code on your TV. Type the 8 characters under its QR code. " +
                    "If they still don't match, update TvPal on the TV."
            )
        }

        // The TV must be on one of the networks this phone is attached to.
        if (!onMyNetwork(request.address)) {
            throw SourceException(
                "That TV isn't on the network this phone is on. Connect both " +
                    "to the same Wi-Fi, then scan the code again."
            )
        }
        // The gate covers only the server calls. The post to the TV happens after release, so a
        // slow TV does not hold up syncing.
        gate.acquire()
        val reply = try {
            // A failed sync only updates the status.
            try {
                // Syncing first makes the cloud copy current before the TV reads it.
                // signInFromPhone refuses to continue when no row exists.
                syncCore(false)
            } catch (e: Exception) {
                fail(e)
            }
            val (code, body) = authed("POST", "/functions/v1/playpal-tv-login", JSONObject())
            if (code == 404) throw SourceException("TV sign-in isn't set up on the TvPal server yet.")
            if (code == 401) throw SourceException("Sign in to TvPal on this phone again, then scan the code.")
            if (code >= 400) throw SourceException("The TvPal server couldn't sign your TV in (HTTP $code).")
            body as? JSONObject
        } catch (e: OfflineException) {
            throw SourceException(e.message ?: "Can't reach TvPal right now.")
        } catch (e: SignInNeededException) {
            throw SourceException(e.message ?: "Sign in to TvPal on this phone again.")
        } finally {
            gate.release()
        }
        // str treats a missing or empty token_hash as absent.
        val hash = str(reply, "token_hash")
            ?: throw SourceException("The TvPal server sent an unexpected answer.")

        // A one-time pair for this approval. The salt is the TV's key bytes followed by this
        // pair's bytes, and the TV concatenates its own key then the peer's, so both sides derive
        // the same key.
        val peer = newHandoffKeys()
        val publicKey = peer.public.encoded
        val payload = JSONObject()
            .put("", hash)
            .put("", str(reply, "type") ?: "magiclink")
            .put("", Base64.encodeToString(current.dataKey, Base64.NO_WRAP))
            .toString()
        val sharedKey = handoffKey(peer.private, request.key, request.keyBytes + publicKey)
        val sealed = seal(sharedKey, payload.toByteArray(Charsets.UTF_8), HANDOFF_AAD)
        // The code doubles as the path on the TV's server.
        val answer = postToTv(
            request,
            expected,
            "kind=pair&peer=${b64url(publicKey)}&box=${b64url(sealed)}"
        )
        // An error string from the TV is shown to the user as it is.
        answer.optString("error").ifEmpty { null }?.let { throw SourceException(it) }
        // The request is cleared only on success. Any exception above leaves it pending, so the
        // user can retry.
        tv = null
        core.hub.publish("cloud", stateJson())
        return JSONObject().put("playlists", answer.optInt("playlists"))
    }

    // ----- TV side ------------------------------------------------------------

    @Throws(SourceException::class, InterruptedException::class, JSONException::class)
    fun signInFromPhone(keys: KeyPair, peer: String, box: String): JSONObject {
        // TV side of the handoff. It opens the box with its own private key and the phone's
        // one-time public key, then takes out the token hash and data key. Next it verifies the
        // hash with the auth service to get a session, and checks that the key opens the stored
        // row. Last, it adopts the session like a normal sign-in.
        if (config == null) throw SourceException(NOT_SET_UP)
        // Any decoding, key or decryption failure gives the same message, asking for a new scan.
        val token = try {
            val decoded = Base64.decode(box, Base64.URL_SAFE)
            val sharedKey = handoffKey(
                keys.private,
                publicKey(Base64.decode(peer, Base64.URL_SAFE)),
                keys.public.encoded + Base64.decode(peer, Base64.URL_SAFE)
            )
            JSONObject(String(open(sharedKey, decoded, HANDOFF_AAD), Charsets.UTF_8))
        } catch (_: Exception) {
            throw SourceException("That sign-in could not be read. Scan the code again.")
        }
        val tokenHash = str(token, "")
        // The phone's data key must be a 32-byte AES key.
        val dataKey = runCatching {
            Base64.decode(str(token, "") ?: "", Base64.DEFAULT)
        }.getOrDefault(ByteArray(0))
        // A decoding failure leaves an empty array, which fails the 32-byte check together with a
        // missing hash.
        if (tokenHash == null || dataKey.size != 32) {
            throw SourceException("That sign-in could not be read. Scan the code again.")
        }

        // The gate is taken only after the box was opened, so unreadable scans never wait on a
        // running sync.
        gate.acquire()
        try {
            val (code, body) = send(
                "POST",
                "/auth/v1/verify",
                JSONObject()
                    .put("type", str(token, "") ?: "magiclink")
                    .put("token_hash", tokenHash),
                null
            )
            // 429 is the auth service's rate limit. Any other error status is reported as an
            // expired sign-in.
            if (code == 429) throw SourceException("Too many tries. Wait a minute, then try again.")
            if (code >= 400) throw SourceException("That sign-in has expired. Scan the code again.")
            val session = parseSession(body as? JSONObject, "")
            val known = account
            // When another user is already signed in here, the new session is logged out before
            // refusing, so its refresh token is not left valid.
            if (known != null && known.userId != session.userId) {
                runCatching { send("POST", "/auth/v1/logout?scope=local", JSONObject(), session.access) }
                throw SourceException("Signed in as ${known.email}. Sign out first to use another account.")
            }
            // The token from the verify call is used directly, because account is still the old
            // one or null.
            val row = getRow(session.access)
                ?: throw SourceException("Your account has nothing saved yet. Open TvPal on your phone, let it sync, then scan again.")
            try {
                // A trial decrypt. The key sent by the phone must still open the current row
                // before anything is adopted.
                open(dataKey, Base64.decode(row.data, Base64.DEFAULT), DATA_AAD)
            } catch (_: Exception) {
                throw SourceException(
                    "Your saved TvPal data was sealed with a newer password. Sign in on your phone again, then scan the code."
                )
            }
            return adopt(session, dataKey, row.kdf, row, known, fresh = false)
        } catch (e: OfflineException) {
            throw SourceException(e.message ?: "Can't reach TvPal right now.")
        } finally {
            gate.release()
        }
    }

    // HKDF-style: extract with both public keys as salt, expand with
    // HANDOFF_AAD as info.
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun handoffKey(mine: PrivateKey, theirs: PublicKey, salt: ByteArray): ByteArray {
        // The agreed secret is extracted with HMAC-SHA256 keyed by the salt. It is then expanded
        // by one HMAC block over HANDOFF_AAD and the counter byte 1. The result is exactly 32
        // bytes, which seal and open use as an AES-256 key.
        val shared = KeyAgreement.getInstance("").run {
            init(mine)
            doPhase(theirs, true)
            generateSecret()
        }
        val pseudoRandom = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(salt, "HmacSHA256"))
            doFinal(shared)
        }
        return Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(pseudoRandom, "HmacSHA256"))
            update(HANDOFF_AAD)
            doFinal(byteArrayOf(1))
        }
    }

    /**
     * Decodes an X.509 SubjectPublicKeyInfo encoding, the same form as PublicKey.encoded.
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun publicKey(bytes: ByteArray): PublicKey =
        KeyFactory.getInstance("").generatePublic(X509EncodedKeySpec(bytes))

    // Accepts only a private IPv4 address (10/8, 172.16/12, 192.168/16) with a valid port.
    private fun isLan(address: String): Boolean {
        // Octets above 255 are refused after parsing. For 172, only second octets 16 to 31 pass,
        // so 172.20 is accepted and 172.32 is not.
        val match = LAN_ADDRESS.matchEntire(address) ?: return false
        val port = match.groupValues[2].toInt()
        if (port !in 1..65535) return false
        val parts = match.groupValues[1].split(*charArrayOf()).map { it.toInt() }
        if (parts.any { it > 255 }) return false
        return parts[0] == 10 ||
            parts[0] == 172 && parts[1] in 16..31 ||
            parts[0] == 192 && parts[1] == 168
    }

    /**
     * Parses the TV's IPv4 address and gathers two lists. One holds every IPv4 address on this
     * phone. The other holds each address and prefix length on interfaces that are up and are not
     * loopback or point-to-point. anotherDeviceOnMyNetworks decides from these. An unparseable
     * address or a failure while listing interfaces counts as not on the network.
     */
    private fun onMyNetwork(address: String): Boolean {
        val ip = ipv4(address.substringBefore(':')) ?: return false
        return runCatching {
            fun addresses(ni: NetworkInterface): List<Pair<Int, Int>> = ni.interfaceAddresses.mapNotNull { entry ->
                (entry.address as? Inet4Address)?.hostAddress
                    ?.let { ipv4(it) }
                    ?.let { it to entry.networkPrefixLength.toInt() }
            }
            val interfaces = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList()
            val mine = interfaces.flatMap { addresses(it) }.map { it.first }
            val lan = interfaces
                .filter { it.isUp && !it.isLoopback && !it.isPointToPoint }
                .flatMap { addresses(it) }
            anotherDeviceOnMyNetworks(ip, mine, lan)
        }.getOrDefault(false)
    }

    /**
     * URL-safe, unwrapped and unpadded, so the result can sit in a query string or form body
     * without escaping.
     */
    private fun b64url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /**
     * Form encoding: a space becomes '+' and reserved characters are percent-encoded.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    // ----- core merge ---------------------------------------------------------

    private fun syncCore(overwriteFirst: Boolean) {
        // Runs up to four rounds of read, merge, apply and save. Each round re-reads the row, so a
        // lost revision race is merged again against the newer remote document. Success updates
        // the account's rev, kdf and lastSync, the stored base and localHash. Four lost races end
        // in OfflineException.
        setStatus("syncing", null)
        var replace = overwriteFirst
        repeat(4) {
            val current = account ?: throw SignInNeededException("Signed out.")
            val row = getRow(null)
            val remote = when {
                row == null -> emptyDoc()
                // Replacing treats the remote as empty on the first round only. After a conflict,
                // replace is cleared so the other device's data is merged.
                replace -> emptyDoc()
                else -> try {
                    JSONObject(String(open(current.dataKey, Base64.decode(row.data, Base64.DEFAULT), DATA_AAD), Charsets.UTF_8))
                } catch (_: Exception) {
                    // A decryption failure means another device changed the
                    // data password. Never overwrite data we cannot read.
                    throw SignInNeededException("Your TvPal data was sealed again on another device. Sign out, then sign in again.")
                }
            }
            // A replacing save writes the account's own key wrapping. Otherwise the row's kdf is
            // written back unchanged.
            val targetKdf = if (replace) current.kdf else row?.kdf ?: current.kdf
            val ids = HashMap<String, Long>()
            val local = snapshot(ids)
            // Without a row, or when replacing, there is no base. merge then runs with fresh=true.
            val base = if (row == null || replace) null else loadBase()
            val merged = merge(base ?: emptyDoc(), local, remote, fresh = base == null)
            // The next base: the merged document, less what could not be applied here.
            val settled = copy(merged)
            // apply writes merged values into the database and reverts the entries of settled that
            // it could not apply.
            apply(local, merged, ids, settled)

            var nextRev = row?.rev ?: 0L
            // An upload happens only when there is no row, when replacing, or when the merge
            // differs from the remote. For example, identical sides send no request and just
            // record the row's revision.
            if (row == null || replace || !eq(merged, remote)) {
                val sealed = seal(current.dataKey, merged.toString().toByteArray(Charsets.UTF_8), DATA_AAD)
                // The save sends the revision read this round. null means another device saved
                // first, so the loop starts again.
                val saved = save(row?.rev ?: 0L, targetKdf, Base64.encodeToString(sealed, Base64.NO_WRAP))
                if (saved == null) {
                    replace = false
                    return@repeat
                }
                nextRev = saved
            }
            // A sign-out or another sign-in during the sync wins.
            synchronized(lock) {
                // Returns without saving the base or hash, so nothing from the old account lands
                // in the new one.
                if (account !== current) return
                current.rev = nextRev
                current.kdf = targetKdf
                current.lastSync = now()
            }
            saveAccount(current)
            saveBase(settled)
            // Hashed after apply, so the next tick sees the merged state as unchanged.
            localHash = hash(snapshot(HashMap()))
            setStatus("idle", null)
            return
        }
        throw OfflineException("Other devices kept saving at the same moment; trying again shortly.")
    }

    /**
     * Has the same shape as a snapshot: a format number, empty settings and empty playlists.
     */
    private fun emptyDoc() = JSONObject()
        .put("", 1)
        .put("settings", JSONObject())
        .put("playlists", JSONObject())

    /**
     * Builds the local document from the settings and database. ids is filled with the stable key
     * to local source id for each kept playlist, which apply needs to find rows again. Sources
     * sharing a stable key keep only the first, and sort numbers the kept ones from 1.
     */
    private fun snapshot(ids: MutableMap<String, Long>): JSONObject {
        val settings = core.settings.current.toJson()
        // Device-only settings never enter the document, so they are neither uploaded nor merged.
        DEVICE_ONLY.forEach(settings::remove)
        val playlists = JSONObject()
        var sort = 0
        core.sources.list().forEach { source ->
            // Xtream and Stalker accounts on one server differ by username.
            val stableId = core.sources.accountKey(
                source.kind,
                source.url,
                source.username.takeIf { source.kind == "xtream" || source.kind == "stalker" }
            )
            // A second source with the same stable key is skipped entirely, including its
            // favourites and history.
            if (ids.containsKey(stableId)) return@forEach
            ids[stableId] = source.id
            sort++
            val item = JSONObject()
                .put("kind", source.kind)
                .put("name", source.name)
                .put("url", source.url)
                .putOpt("username", source.username.takeIf { source.kind == "xtream" || source.kind == "stalker" }?.ifEmpty { null })
                .putOpt("password", source.password.takeIf { source.kind == "xtream" }?.ifEmpty { null })
                .putOpt("", source.epgUrl?.ifEmpty { null })
                .putOpt("userAgent", source.userAgent?.ifEmpty { null })
                .put("epgShift", source.epgShift)
                .put("output", source.output)
                .put("enabled", source.enabled)
                .put("sort", sort)

            // Each map is keyed by "kind:ext_id", or "channel|start" for reminders. merge and
            // applyItems diff these keys.
            val favorites = JSONObject()
            val hidden = JSONObject()
            val history = JSONObject()
            val reminders = JSONObject()
            core.db.read {
                query(
                    "SELECT kind, ext_id, sort, added_at FROM favorites WHERE source_id = ?1",
                    arrayOf<Any?>(source.id)
                ) { favorites.put("${it.getText(0)}:${it.getText(1)}", JSONObject().put("sort", lng(it, 2)).put("", lng(it, 3))) }

                // Hidden categories marked adult are not synced.
                query(
                    "SELECT hc.kind, hc.ext_id FROM hidden_categories hc LEFT JOIN categories cat ON cat.source_id = hc.source_id AND cat.kind = hc.kind AND cat.ext_id = hc.ext_id WHERE hc.source_id = ?1 AND COALESCE(cat.adult, 0) = 0",
                    arrayOf<Any?>(source.id)
                ) { hidden.put("${it.getText(0)}:${it.getText(1)}", 1) }

                query(
                    "SELECT kind, ext_id, title, image, parent_ext_id, position, duration, watched_at FROM history WHERE source_id = ?1",
                    arrayOf<Any?>(source.id)
                ) {
                    // Position is rounded to tenths and duration to whole units, so 123.456
                    // becomes 123.5. Values that differ only below that precision then compare
                    // equal in merge.
                    history.put(
                        "${it.getText(0)}:${it.getText(1)}",
                        JSONObject()
                            .putOpt("", str(it, 2)?.ifEmpty { null })
                            .putOpt("", str(it, 3)?.ifEmpty { null })
                            .putOpt("", str(it, 4)?.ifEmpty { null })
                            .put("pos", Math.round(dbl(it, 5) * 10) / 10.0)
                            .put("", Math.round(dbl(it, 6)).toDouble())
                            .put("", lng(it, 7))
                    )
                }

                // The start time goes after the last '|', which applyItems splits on, so a channel
                // id containing '|' survives.
                query(
                    "SELECT channel_ext, start, stop, title, created_at FROM reminders WHERE source_id = ?1",
                    arrayOf<Any?>(source.id)
                ) { reminders.put("${it.getText(0)}|${lng(it, 1)}", JSONObject().put("stop", lng(it, 2)).put("", it.getText(3)).put("", lng(it, 4))) }
            }

            // Audio delays, rounded to milliseconds.
            val delays = JSONObject()
            // Rounding to milliseconds turns 0.12345 into 0.123, keeping float noise out of the
            // comparison.
            core.catalog.audioDelaysOf(source.id).forEach { (language, seconds) ->
                delays.put(language, Math.round(seconds * 1000) / 1000.0)
            }

            playlists.put(stableId, JSONObject()
                .put("login", item)
                .put("", favorites)
                .put("hidden", hidden)
                .put("hist", history)
                .put("rem", reminders)
                .put("delay", delays))
        }
        return JSONObject().put("", 1).put("settings", settings).put("playlists", playlists)
    }

    /**
     * Merges playlists by stable key. A playlist present on only one side is kept if the base
     * lacks it or its login changed since the base. Otherwise it counts as deleted on the other
     * side. For example, a playlist in the base and remote but gone locally, with an unchanged
     * login, is dropped. Playlists on both sides merge login and settings through keep and each
     * item map through items.
     */
    private fun merge(base: JSONObject, local: JSONObject, remote: JSONObject, fresh: Boolean): JSONObject {
        val result = JSONObject()
        val bp = obj(base, "playlists"); val lp = obj(local, "playlists"); val rp = obj(remote, "playlists")
        keys(bp, lp, rp).forEach { key ->
            val bs = bp.optJSONObject(key); val ls = lp.optJSONObject(key); val rs = rp.optJSONObject(key)
            when {
                ls == null && rs == null -> Unit
                // Both-null was handled above, so rs is present here.
                ls == null -> if (bs == null || !eq(rs!!.opt("login"), bs.opt("login"))) result.put(key, copy(rs!!))
                rs == null -> if (bs == null || !eq(ls.opt("login"), bs.opt("login"))) result.put(key, copy(ls))
                else -> result.put(key, JSONObject()
                    .put("login", keep(obj(bs, "login"), obj(ls, "login"), obj(rs, "login"), fresh))
                    .put("", items(obj(bs, ""), obj(ls, ""), obj(rs, ""), fresh))
                    .put("hidden", items(obj(bs, "hidden"), obj(ls, "hidden"), obj(rs, "hidden"), fresh))
                    .put("hist", items(obj(bs, "hist"), obj(ls, "hist"), obj(rs, "hist"), fresh))
                    .put("rem", items(obj(bs, "rem"), obj(ls, "rem"), obj(rs, "rem"), fresh))
                    .put("delay", items(obj(bs, "delay"), obj(ls, "delay"), obj(rs, "delay"), fresh)))
            }
        }
        return JSONObject().put("", 1)
            .put("settings", keep(obj(base, "settings"), obj(local, "settings"), obj(remote, "settings"), fresh))
            .put("playlists", result)
    }

    /**
     * A per-key three-way merge. Equal sides win as they are. A side unchanged from the base
     * yields the other side, which also carries deletions. When both changed and one is missing,
     * the present value wins. When both are present, a numeric field of each entry decides, with 0
     * when absent, and the larger wins. A tie keeps local, or remote when there is no base.
     */
    private fun items(base: JSONObject, local: JSONObject, remote: JSONObject, fresh: Boolean): JSONObject {
        val out = JSONObject()
        keys(base, local, remote).forEach { key ->
            val bv = base.opt(key); val lv = local.opt(key); val rv = remote.opt(key)
            val chosen = when {
                eq(lv, rv) -> lv
                eq(lv, bv) -> rv; eq(rv, bv) -> lv
                // Local deleted but remote edited: the edit survives.
                lv == null -> rv; rv == null -> lv
                else -> {
                    val lp = (lv as? JSONObject)?.opt("")?.let { (it as? Number)?.toDouble() } ?: 0.0
                    val rp = (rv as? JSONObject)?.opt("")?.let { (it as? Number)?.toDouble() } ?: 0.0
                    if (if (lp == rp) !fresh else lp > rp) lv else rv
                }
            }
            // A null choice means deletion, so the key is left out.
            if (chosen != null) out.put(key, copy(chosen))
        }
        return out
    }

    /**
     * A per-key merge for settings and logins, where keys are never dropped by one side. A key
     * missing locally takes the remote or base value. When both sides changed, local wins. With no
     * base, a non-blank remote value wins instead, so a newly signed-in device takes the cloud's
     * settings.
     */
    private fun keep(base: JSONObject, local: JSONObject, remote: JSONObject, fresh: Boolean): JSONObject {
        val out = JSONObject()
        keys(base, local, remote).forEach { key ->
            val bv = base.opt(key); val lv = local.opt(key); val rv = remote.opt(key)
            val chosen = when {
                lv == null -> rv ?: bv
                eq(lv, rv) -> lv
                eq(lv, bv) -> if (rv == null) lv else rv
                eq(rv, bv) || !fresh || rv == null || isBlank(rv) -> lv
                else -> rv
            }
            if (chosen != null) out.put(key, copy(chosen))
        }
        return out
    }

    /**
     * Writes the merge into the app. Only settings already present locally and different are
     * updated, so device-only keys are untouched. Playlists missing from the merge are deleted,
     * new ones are added, and changed logins are updated. A failed settings update or playlist add
     * reverts those entries in settled, so the next sync tries again. Listeners are notified once
     * at the end if anything changed.
     */
    private fun apply(local: JSONObject, merged: JSONObject, ids: Map<String, Long>, settled: JSONObject) {
        val localSettings = obj(local, "settings"); val delta = JSONObject()
        val mergedSettings = obj(merged, "settings")
        mergedSettings.keys().forEach { key ->
            if (localSettings.has(key) && !eq(localSettings.opt(key), mergedSettings.opt(key)))
                delta.put(key, copy(mergedSettings.opt(key)))
        }
        var changed = false
        if (delta.length() > 0) {
            runCatching { core.settings.update(delta) }.onFailure {
                Log.w("", "Settings from the cloud were not applied: ${it.message}")
                delta.keys().forEach { key -> obj(settled, "settings").put(key, copy(localSettings.opt(key))) }
            }
            // groupOrder is the only setting that also marks the source list as changed.
            changed = delta.has("groupOrder") || changed
        }
        val lp = obj(local, "playlists"); val mp = obj(merged, "playlists")
        lp.keys().asSequence().toList().forEach { key ->
            val id = ids[key]
            if (!mp.has(key) && id != null) {
                core.sources.delete(id, false); changed = true
            }
        }
        mp.keys().asSequence().toList().forEach { key ->
            val playlist = mp.optJSONObject(key) ?: return@forEach
            val old = lp.optJSONObject(key)
            val id = try {
                if (old == null) {
                    // A login that toLogin rejects is skipped and stays in settled.
                    val login = toLogin(obj(playlist, "login")) ?: return@forEach
                    val created = core.sources.addFromCloud(login)
                    changed = true; created
                } else {
                    val known = ids[key] ?: return@forEach
                    val login = toLogin(obj(playlist, "login"))
                    if (!eq(old.opt("login"), playlist.opt("login")) && login != null) {
                        core.sources.updateFromCloud(known, login)
                        changed = true
                    }
                    known
                }
            } catch (e: SourceException) {
                Log.w("", "A playlist from the cloud was not added: ${e.message}")
                // A failed add is removed from the next base. A failed login update keeps the old
                // login in the base.
                if (old == null) obj(settled, "playlists").remove(key)
                else obj(settled, "playlists").optJSONObject(key)?.put("login", copy(old.opt("login")))
                return@forEach
            }
            // Items are applied with the local playlist as the reference, or an empty one for a
            // playlist created just now.
            changed = applyItems(id, old ?: JSONObject(), playlist) || changed
        }
        if (changed) core.sources.notifyChanged()
    }

    /**
     * Diffs the local playlist against the merged one table by table. It deletes keys that
     * vanished and upserts keys whose value changed, all inside one transaction that is rolled
     * back on any error. Audio delays are written afterwards through the catalog. The return value
     * tells whether anything changed.
     */
    private fun applyItems(id: Long, localPlaylist: JSONObject, mergedPlaylist: JSONObject): Boolean {
        var changed = false
        core.db.write {
            // IMMEDIATE takes the write lock up front, so the batch cannot fail halfway on a lock
            // upgrade.
            execSQL("BEGIN IMMEDIATE")
            try {
                val lf = obj(localPlaylist, ""); val mf = obj(mergedPlaylist, "")
                lf.keys().asSequence().toList().forEach { key ->
                    if (!mf.has(key)) {
                        // Splitting at the first ':' lets ext_id contain ':'. Keys with an empty
                        // half are skipped.
                        val (kind, ext) = split(key, ':', false) ?: return@forEach
                        exec("DELETE FROM favorites WHERE kind = ?1 AND source_id = ?2 AND ext_id = ?3", kind, id, ext); changed = true
                    }
                }
                mf.keys().asSequence().toList().forEach { key ->
                    if (!eq(lf.opt(key), mf.opt(key))) {
                        val (kind, ext) = split(key, ':', false) ?: return@forEach
                        val item = mf.optJSONObject(key)
                        // An upsert. A missing sort defaults to 0 and a missing timestamp to
                        // now().
                        exec("INSERT INTO favorites (kind, source_id, ext_id, sort, added_at) VALUES (?1, ?2, ?3, ?4, ?5) ON CONFLICT(kind, source_id, ext_id) DO UPDATE SET sort = excluded.sort, added_at = excluded.added_at",
                            kind, id, ext, num(item, "sort")?.toLong() ?: 0L, num(item, "")?.toLong() ?: now())
                        changed = true
                    }
                }

                val lh = obj(localPlaylist, "hidden"); val mh = obj(mergedPlaylist, "hidden")
                lh.keys().asSequence().toList().forEach { key ->
                    if (!mh.has(key)) {
                        val (kind, ext) = split(key, ':', false) ?: return@forEach
                        exec("DELETE FROM hidden_categories WHERE source_id = ?1 AND kind = ?2 AND ext_id = ?3", id, kind, ext); changed = true
                    }
                }
                // Hidden categories carry no value, so only membership is compared.
                mh.keys().asSequence().toList().forEach { key ->
                    if (!lh.has(key)) {
                        val (kind, ext) = split(key, ':', false) ?: return@forEach
                        exec("INSERT OR IGNORE INTO hidden_categories (source_id, kind, ext_id) VALUES (?1, ?2, ?3)", id, kind, ext); changed = true
                    }
                }

                val lhist = obj(localPlaylist, "hist"); val mhist = obj(mergedPlaylist, "hist"); var historyChanged = false
                lhist.keys().asSequence().toList().forEach { key ->
                    if (!mhist.has(key)) {
                        val (kind, ext) = split(key, ':', false) ?: return@forEach
                        exec("DELETE FROM history WHERE kind = ?1 AND source_id = ?2 AND ext_id = ?3", kind, id, ext); historyChanged = true
                    }
                }
                mhist.keys().asSequence().toList().forEach { key ->
                    if (!eq(lhist.opt(key), mhist.opt(key))) {
                        val (kind, ext) = split(key, ':', false) ?: return@forEach
                        val item = mhist.optJSONObject(key)
                        exec("INSERT INTO history (kind, source_id, ext_id, title, image, parent_ext_id, position, duration, watched_at) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9) ON CONFLICT(kind, source_id, ext_id) DO UPDATE SET title = excluded.title, image = excluded.image, parent_ext_id = excluded.parent_ext_id, position = excluded.position, duration = excluded.duration, watched_at = excluded.watched_at",
                            kind, id, ext, str(item, ""), str(item, ""), str(item, ""), num(item, "pos") ?: 0.0, num(item, "") ?: 0.0, num(item, "")?.toLong() ?: now())
                        historyChanged = true
                    }
                }
                if (historyChanged) {
                    // After any history change, only the 100 most recently watched live entries
                    // are kept, across all sources.
                    exec("DELETE FROM history WHERE kind = 'live' AND rowid NOT IN (SELECT rowid FROM history WHERE kind = 'live' ORDER BY watched_at DESC LIMIT 100)")
                    changed = true
                }

                val lr = obj(localPlaylist, "rem"); val mr = obj(mergedPlaylist, "rem")
                lr.keys().asSequence().toList().forEach { key ->
                    if (!mr.has(key)) {
                        val (channel, startText) = split(key, '|', true) ?: return@forEach
                        val start = startText.toLongOrNull() ?: return@forEach
                        exec("DELETE FROM reminders WHERE source_id = ?1 AND channel_ext = ?2 AND start = ?3", id, channel, start); changed = true
                    }
                }
                mr.keys().asSequence().toList().forEach { key ->
                    if (!eq(lr.opt(key), mr.opt(key))) {
                        val (channel, startText) = split(key, '|', true) ?: return@forEach
                        val start = startText.toLongOrNull() ?: return@forEach
                        val item = mr.optJSONObject(key)
                        exec("INSERT INTO reminders (source_id, channel_ext, start, stop, title, created_at) VALUES (?1, ?2, ?3, ?4, ?5, ?6) ON CONFLICT(source_id, channel_ext, start) DO UPDATE SET stop = excluded.stop, title = excluded.title",
                            id, channel, start, num(item, "stop")?.toLong() ?: start, str(item, "") ?: "", num(item, "")?.toLong() ?: now())
                        changed = true
                    }
                }
                execSQL("COMMIT")
            } catch (e: Throwable) {
                // A failure in ROLLBACK is swallowed, so the original error is the one rethrown.
                try { execSQL("ROLLBACK") } catch (_: Throwable) {}
                throw e
            }
        }
        // Replace the whole delay map so removed entries go as well.
        val local = obj(localPlaylist, "delay")
        val remote = obj(mergedPlaylist, "delay")
        // The whole map is replaced on any difference, so removed languages go too.
        if (!eq(local, remote)) {
            val remoteDelays = HashMap<String, Double>()
            remote.keys().forEach { language ->
                (remote.opt(language) as? Number)?.let {
                    remoteDelays[language] = it.toDouble()
                }
            }
            core.catalog.setAudioDelaysOf(id, remoteDelays)
            changed = true
        }
        return changed
    }

    /**
     * Turns a synced login into a CloudLogin. An unknown kind or a blank url yields null, and the
     * playlist is skipped. Defaults are the name "Playlist", an epgShift and sort of 0, and
     * enabled unless it is explicitly false.
     */
    private fun toLogin(login: JSONObject): CloudLogin? {
        val kind = str(login, "kind"); val url = str(login, "url")
        if (kind !in listOf("xtream", "", "stalker") || url.isNullOrBlank()) return null
        return CloudLogin(
            kind!!, str(login, "name") ?: "Playlist", url,
            str(login, "username"), str(login, "password"), str(login, ""),
            (num(login, "epgShift") ?: 0.0).toInt(), str(login, "userAgent"),
            str(login, "output").orEmpty(), login.opt("enabled") != false,
            (num(login, "sort") ?: 0.0).toInt()
        )
    }

    // ----- transport ----------------------------------------------------------

    private fun send(method: String, path: String, body: Any?, bearer: String?): Pair<Int, Any?> {
        // Sends one JSON request with the API key and an optional bearer token. It returns the
        // status and the parsed body, which can be an object, array or number, or null when the
        // body is empty, unparseable or JSON null. Error statuses are returned, not thrown.
        // Connection and I/O failures become OfflineException.
        val config = config ?: throw SourceException(NOT_SET_UP)
        val connection = try {
            URL("${config.first}$path").openConnection() as HttpURLConnection
        } catch (e: Exception) { throw OfflineException("Can't reach the TvPal cloud: ${e.message}") }
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.useCaches = false
            connection.setRequestProperty("apikey", config.second)
            connection.setRequestProperty("Accept", "application/json")
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer $bearer")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Error responses are read from errorStream. That stream can be null, which yields an
            // empty body.
            val text = (if (code >= 400) connection.errorStream else connection.inputStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            val parsed = if (text.isBlank()) null else runCatching { JSONTokener(text).nextValue() }.getOrNull()
            return Pair(code, if (parsed == JSONObject.NULL) null else parsed)
        } catch (e: IOException) {
            throw OfflineException("Can't reach the TvPal cloud: ${e.message}")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Plain HTTP to the TV's address, with the code as the path. Redirects are not followed, so
     * the post only reaches that address. A reply that is not JSON becomes a SourceException, with
     * a separate message for 404.
     */
    private fun postToTv(request: TvRequest, code: String, form: String): JSONObject {
        val connection = URL("http://${request.address}/$code").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 8000
            connection.readTimeout = 60000
            connection.useCaches = false
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            val responseCode = connection.responseCode
            val text = (if (responseCode >= 400) connection.errorStream else connection.inputStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            return runCatching { JSONObject(text) }.getOrElse {
                // A 404 means the TV no longer accepts this code.
                throw SourceException(
                    if (responseCode == 404) "That TV code has expired. Scan the new one."
                    else "Can't reach your TV. Check that your phone and TV are on the same Wi-Fi, then try again."
                )
            }
        } catch (e: IOException) {
            throw SourceException("Can't reach your TV. Check that your phone and TV are on the same Wi-Fi, then try again.")
        } finally { connection.disconnect() }
    }

    @Throws(OfflineException::class, SignInNeededException::class, SourceException::class, JSONException::class)
    private fun authed(method: String, path: String, body: Any?): Pair<Int, Any?> {
        val first = send(method, path, body, accessToken(false))
        return if (first.first != 401) first else send(method, path, body, accessToken(true))
    }

    @Throws(OfflineException::class, SignInNeededException::class, SourceException::class, JSONException::class)
    private fun accessToken(force: Boolean): String {
        // Returns the cached token while more than 60 remain before its expiry. Otherwise it
        // trades the refresh token for a new session. 400, 401 or 403 mean the refresh token is no
        // longer accepted, and any other error counts as offline. The rotated refresh token is
        // saved.
        val current = synchronized(lock) {
            val known = account ?: throw SignInNeededException("Signed out.")
            val token = access
            // The return leaves accessToken directly from inside the inline synchronized block.
            if (!force && token != null && accessUntil > now() + 60) return token
            known
        }
        val (code, body) = send("POST", "/auth/v1/token?grant_type=refresh_token", JSONObject().put("refresh_token", current.refresh), null)
        if (code == 400 || code == 401 || code == 403) throw SignInNeededException("Sign in to TvPal again to keep your devices in step.")
        if (code >= 400) throw OfflineException("The TvPal cloud answered HTTP $code.")
        val session = parseSession(body as? JSONObject, current.email)
        synchronized(lock) {
            // A sign-out or new sign-in during the refresh discards the result instead of storing
            // it on a replaced account.
            if (account !== current) throw SignInNeededException("Signed out.")
            access = session.access
            accessUntil = session.until
            current.refresh = session.refresh
        }
        saveAccount(current)
        return session.access
    }

    @Throws(SourceException::class, JSONException::class)
    private fun getRow(token: String?): Row? {
        // With a token, the request uses it directly, for sign-in before an account exists.
        // Without one, it goes through authed.
        val (code, body) = if (token == null) authed("GET", "/rest/v1/playpal_sync?select=rev,kdf,data", null)
        else send("GET", "/rest/v1/playpal_sync?select=rev,kdf,data", null, token)
        // A 404 means the table or endpoint does not exist yet.
        if (code == 404) throw SourceException(NOT_READY)
        if (code >= 400) throw OfflineException("The TvPal cloud answered HTTP $code.")
        // An empty array means the account has nothing stored yet.
        val row = (body as? JSONArray)?.optJSONObject(0) ?: return null
        return Row(
            num(row, "")?.toLong() ?: 0,
            row.optJSONObject("") ?: throw SourceException("The TvPal cloud copy is damaged."),
            str(row, "data") ?: throw SourceException("The TvPal cloud copy is damaged.")
        )
    }

    @Throws(OfflineException::class, SignInNeededException::class, SourceException::class, JSONException::class)
    private fun save(expectedRev: Long, kdf: JSONObject, data: String): Long? {
        val (code, body) = authed(
            "POST",
            "/rest/v1/rpc/playpal_save",
            JSONObject().put("expected_rev", expectedRev).put("", kdf).put("new_data", data)
        )
        if (code == 404) throw SourceException(NOT_READY)
        if (code >= 400) throw OfflineException("The TvPal cloud answered HTTP $code.")
        return (body as? Number)?.toLong()
    }

    private fun parseSession(body: JSONObject?, email: String): Session {
        val access = str(body, "access_token"); val refresh = str(body, "refresh_token")
        if (access == null || refresh == null) throw SourceException("The TvPal cloud sent an unexpected answer.")
        // expires_at is taken as absolute. Otherwise it is now() plus expires_in, defaulting to
        // 3600, so expires_in 3600 at now 1000 gives 4600.
        val until = num(body, "expires_at")?.toLong()
            ?: (now() + (num(body, "expires_in")?.toLong() ?: 3600))
        val user = body?.optJSONObject("user")
        return Session(access, refresh, until, str(user, "") ?: "", str(user, "email") ?: email)
    }

    private fun authError(code: Int, body: JSONObject?, create: Boolean): String {
        // The error code and message are joined in lowercase and matched in order, and the first
        // match wins.
        val name = (str(body, "error_code") ?: str(body, "error") ?: "").lowercase(Locale.ROOT)
        val message = str(body, "msg") ?: str(body, "message") ?: str(body, "error_description") ?: ""
        val text = "$name $message".lowercase(Locale.ROOT)
        return when {
            code == 429 || text.contains("rate limit") -> "Too many tries. Wait a minute, then try again."
            text.contains("invalid_credentials") || text.contains("invalid login") -> "Wrong email or password."
            text.contains("not_confirmed") || text.contains("not confirmed") -> "Open the link we emailed you to confirm your account, then sign in."
            text.contains("already") && (text.contains("registered") || text.contains("exists")) ->
                "There's already an account with that email. Sign in instead."
            text.contains("weak_password") || text.contains("password should") ->
                message.ifEmpty { "Choose a longer password." }
            text.contains("email") && text.contains("invalid") -> "That email address doesn't look right."
            message.isNotEmpty() -> message
            create -> "The account could not be created (HTTP $code)."
            else -> "Sign-in failed (HTTP $code)."
        }
    }

    // ----- encryption -----------------------------------------------------------

    // The random data key is stored wrapped under a key derived from the
    // password, so only sealed data reaches the server.
    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    private fun newKdf(password: String, dataKey: ByteArray): JSONObject {
        // Makes a new 16-byte salt and derives a wrapping key with PBKDF2-SHA256 at ITERATIONS
        // rounds. The data key is sealed under it with KEY_AAD. The iteration count and salt are
        // stored beside the wrapped key, so openKey can repeat the derivation.
        val salt = random(16)
        val wrapKey = pbkdf2(password, salt, ITERATIONS)
        return JSONObject()
            .put("", 1)
            .put("", "")
            .put("iter", ITERATIONS)
            .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .put("key", Base64.encodeToString(seal(wrapKey, dataKey, KEY_AAD), Base64.NO_WRAP))
    }

    @Throws(GeneralSecurityException::class)
    private fun openKey(kdf: JSONObject, password: String): ByteArray {
        // Counts outside 1,000 to 10,000,000 are refused before deriving, which bounds the work a
        // damaged or odd kdf can cause.
        val iterations = num(kdf, "iter")?.toInt() ?: 0
        if (iterations < 1000 || iterations > 10_000_000) throw GeneralSecurityException("Unknown key format.")
        val salt = Base64.decode(str(kdf, "salt") ?: "", Base64.DEFAULT)
        val wrapKey = pbkdf2(password, salt, iterations)
        // A wrong password yields a GCM tag failure, a GeneralSecurityException. A missing key
        // decodes to an empty array and fails the length check in open.
        return open(wrapKey, Base64.decode(str(kdf, "key") ?: "", Base64.DEFAULT), KEY_AAD)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun pbkdf2(password: String, salt: ByteArray, iterations: Int): ByteArray =
        pbkdf2Sha256(password.toByteArray(Charsets.UTF_8), salt, iterations)

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    private fun seal(key: ByteArray, plain: ByteArray, aad: ByteArray): ByteArray {
        val iv = random(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad)
        return iv + cipher.doFinal(plain)
    }

    @Throws(GeneralSecurityException::class)
    private fun open(key: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray {
        // 28 is the 12-byte IV plus the 16-byte tag, the size of an empty plaintext.
        if (sealed.size < 28) throw GeneralSecurityException("Too short.")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
        // The AAD must equal the one used in seal, so data sealed for one purpose cannot be opened
        // as another.
        cipher.updateAAD(aad)
        return cipher.doFinal(sealed, 12, sealed.size - 12)
    }

    /**
     * A new SecureRandom per call, filled with n bytes.
     */
    private fun random(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }

    // ----- state --------------------------------------------------------------

    private fun loadAccount(): Account? {
        // Reads the persisted account. Missing fields fall back to empty values. An unreadable
        // record is logged and treated as signed out.
        val raw = core.db.read { text("SELECT value FROM settings WHERE key = 'cloud'") }
            ?: return null
        return runCatching {
            val row = JSONObject(raw)
            Account(
                str(row, "email") ?: "",
                str(row, "user") ?: "",
                str(row, "refresh") ?: "",
                Base64.decode(str(row, "key") ?: "", Base64.DEFAULT),
                row.optJSONObject("") ?: JSONObject(),
                num(row, "")?.toLong() ?: 0L,
                num(row, "lastSync")?.toLong() ?: 0L
            )
        }.onFailure { Log.w("", "The stored cloud account could not be read", it) }.getOrNull()
    }

    private fun saveAccount(value: Account) {
        // Serialised under lock because accessToken and syncCore change the account's fields in
        // place. The database write happens outside the lock.
        val raw = synchronized(lock) {
            JSONObject()
                .put("email", value.email)
                .put("user", value.userId)
                .put("refresh", value.refresh)
                .put("key", Base64.encodeToString(value.dataKey, Base64.NO_WRAP))
                .put("", copy(value.kdf))
                .put("", value.rev)
                .put("lastSync", value.lastSync)
                .toString()
        }
        core.db.write {
            exec("INSERT INTO settings (key, value) VALUES ('cloud', ?1) ON CONFLICT(key) DO UPDATE SET value = excluded.value", raw)
        }
    }

    /**
     * A missing or unparseable base returns null, and the next merge then runs as fresh.
     */
    private fun loadBase(): JSONObject? = core.db.read { text("SELECT value FROM settings WHERE key = 'cloudBase'") }
        ?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * null deletes the stored base.
     */
    private fun saveBase(doc: JSONObject?) = core.db.write {
        if (doc == null) exec("DELETE FROM settings WHERE key = 'cloudBase'")
        else exec("INSERT INTO settings (key, value) VALUES ('cloudBase', ?1) ON CONFLICT(key) DO UPDATE SET value = excluded.value", doc.toString())
    }

    private fun obj(parent: JSONObject?, name: String) = parent?.optJSONObject(name) ?: JSONObject()
    /**
     * Distinct keys across all documents, sorted, so merges walk keys in a fixed order.
     */
    private fun keys(vararg docs: JSONObject) = docs.flatMap { it.keys().asSequence().toList() }.distinct().sorted()
    /**
     * Non-string and empty values both read as absent.
     */
    private fun str(o: JSONObject?, name: String): String? = (o?.opt(name) as? String).orEmpty().ifEmpty { null }
    private fun isBlank(v: Any?): Boolean = (v as? String)?.isBlank() == true
    private fun num(o: JSONObject?, name: String): Double? = (o?.opt(name) as? Number)?.toDouble()
    /**
     * Returns null when the separator is absent, first or last. For example, "live:" gives null,
     * and "a:b:c" split at the first ':' gives ("a", "b:c").
     */
    private fun split(key: String, sep: Char, last: Boolean): Pair<String, String>? {
        val index = if (last) key.lastIndexOf(sep) else key.indexOf(sep)
        return if (index <= 0 || index >= key.length - 1) null else Pair(key.substring(0, index), key.substring(index + 1))
    }
    /**
     * Deep copies by reparsing, so later edits to the merged document or base do not reach the
     * other.
     */
    private fun copy(v: Any?): Any? = when (v) {
        is JSONObject -> JSONObject(v.toString())
        is JSONArray -> JSONArray(v.toString())
        else -> v
    }
    private fun copy(v: JSONObject) = JSONObject(v.toString())
    /**
     * Compares canonical texts, so key order, null members and 2 versus 2.0 do not count as
     * differences.
     */
    private fun eq(a: Any?, b: Any?) = canon(a) == canon(b)

    @Throws(NoSuchAlgorithmException::class)
    private fun hash(doc: JSONObject): String = MessageDigest.getInstance("SHA-256")
        .digest(canon(doc).toByteArray(Charsets.UTF_8))
        .joinToString("") { "".format(it) }

    /**
     * Builds canonical JSON text with sorted keys and no whitespace. hash and eq both depend on it
     * producing the same string for equal content.
     */
    private fun canon(value: Any?): String = StringBuilder().also { write(it, value) }.toString()
    private fun write(sb: StringBuilder, value: Any?) {
        when {
            value == null || value == JSONObject.NULL -> sb.append("null")
            value is JSONObject -> {
                sb.append('{'); var first = true
                value.keys().asSequence().toList().sorted().forEach { key ->
                    val item = value.opt(key)
                    // Null members are skipped, so an absent key and an explicit null compare
                    // equal.
                    if (item != null && item != JSONObject.NULL) {
                        if (!first) sb.append(',')
                        sb.append(JSONObject.quote(key)).append(':')
                        write(sb, item); first = false
                    }
                }
                sb.append('}')
            }
            value is JSONArray -> {
                sb.append('['); for (i in 0 until value.length()) {
                    if (i > 0) sb.append(',')
                    write(sb, value.opt(i))
                }
                sb.append(']')
            }
            value is Boolean -> sb.append(value)
            value is Number -> {
                val number = value.toDouble()
                // Integral values below 1e15 are printed as longs, so 3.0 and 3 both become "3".
                // Larger or fractional values use the double's text.
                if (number == floor(number) && abs(number) < 1e15) sb.append(number.toLong())
                else sb.append(number.toString())
            }
            else -> sb.append(JSONObject.quote(value.toString()))
        }
    }

    companion object {
        /**
         * Tells whether a request path starts with one of the listed prefixes, which cover the
         * data that snapshot reads.
         */
        fun affects(path: String) = listOf(
            "/api/sources", "/api/settings", "/api/favorites", "/api/groups/",
            "/api/reminders", "/api/history", "/api/player/audio-delay"
        ).any(path::startsWith)

        private const val NOT_SET_UP = "Cloud sign-in isn't set up in this version of TvPal."
        private const val NOT_READY = "The TvPal cloud project isn't ready yet: run supabase/schema.sql in its SQL editor."
        /**
         * Used only for new key wrappings. openKey reads the count stored in each kdf.
         */
        private const val ITERATIONS = 210_000
        /**
         * Separate AAD strings bind each ciphertext to its purpose: a wrapped key, the data
         * document or a handoff box cannot be opened as one of the others.
         */
        private val KEY_AAD = "playpal-key-v1".toByteArray(Charsets.UTF_8)
        private val DATA_AAD = "playpal-data-v1".toByteArray(Charsets.UTF_8)
        private val HANDOFF_AAD = "playpal-tv-signin-v1".toByteArray(Charsets.UTF_8)
        /**
         * Removed from each snapshot. Because apply updates only keys present locally, these
         * settings are also never overwritten from the cloud.
         */
        private val DEVICE_ONLY = listOf(
            "", "deinterlace", "audioChannels",
            "liveBufferMb", "volume", "showAdult", "adultPin", "liveGroup",
            "pinnedGroups", "hintsSeen", "matchRefreshRate"
        )
        private val LAN_ADDRESS = Regex("")
    }
}
