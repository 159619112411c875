package app.cydatro

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

// How the app checks the update information it fetched before acting on it.
//
// Everything the download step obeys comes from the feed through these few lines. The APK
// address must share the feed's (protocol, host, port) triple, code and size must be bounded
// numbers, and the checksum must be a well-formed SHA-256 digest.

private const val MAX_FEED_BYTES = 65_536
/**
 * 200 shifted left by 20 is 200 MiB, or 209,715,200 bytes.
 */
private const val MAX_APK_BYTES = 200L shl 20
/**
 * This bound stays below Int.MAX_VALUE (2,147,483,647), so an accepted code also fits an Int.
 */
private const val MAX_VERSION_CODE = 2_100_000_000L

// Upper bound for the release notes taken from the feed.
private const val MAX_NOTES = 500

// File name of an update APK; the group captures its number.
val UPDATE_APK_NAME = Regex("TvPal-(\\d{1,10})\\.apk")

/**
 * This accepts lowercase only; the digest is lowercased before matching.
 */
private val SHA256_HEX = Regex("[0-9a-f]{64}")

// Validates a feed entry and builds the release the installer step acts on, or it throws.
internal fun checkedRelease(feed: String, code: Long, name: String, apk: String, sha256: String, size: Long, notes: String): UpdateRelease {
    if (code !in 1..MAX_VERSION_CODE) {
        throw UpdateProblem("The update information has no valid version.")
    }
    val base = URL(feed)
    // Relative links resolve against the feed address. A malformed link becomes null and is
    // rejected below.
    val apkUrl = if (apk.isBlank()) null else runCatching { URL(base, apk.trim()) }.getOrNull()
    if (apkUrl == null) {
        throw UpdateProblem("The update information has no download link.")
    }
    if (apkUrl.protocol != base.protocol || !apkUrl.host.equals(base.host, ignoreCase = true) || apkUrl.port != base.port) {
        throw UpdateProblem("The update's download link points to another site.")
    }
    val digest = sha256.trim().lowercase(Locale.ROOT)
    if (!SHA256_HEX.matches(digest)) {
        throw UpdateProblem("The update information has no valid checksum.")
    }
    if (size !in 1L..MAX_APK_BYTES) {
        throw UpdateProblem("The update information has no valid size.")
    }
    // Bound and trim once, here, so every consumer gets presentation-safe text.
    val tag = name.trim().take(40).ifEmpty { code.toString() }
    // Notes are capped at MAX_NOTES characters after trimming.
    return UpdateRelease(code, tag, apkUrl.toString(), digest, size, notes.trim().take(MAX_NOTES))
}

/**
 * Offers new builds of the app and installs them. The feed's address comes from www/update.json
 * in the assets; every change of state goes out as the "update" event.
 */
class Updater(private val ctx: Context, private val hub: EventHub) {
    private val feed: String? = runCatching {
        val root = JSONObject(ctx.assets.open("www/update.json").bufferedReader().use { it.readText() })
        root.optString("feed").trim().takeIf { it.startsWith("https://") || it.startsWith("http://") }
    }.getOrNull()

    // The code of a release the user put aside, under "later".
    private val prefs = ctx.getSharedPreferences("update", Context.MODE_PRIVATE)
    private val timer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "cydatro-update").apply { isDaemon = true }
    }
    // One check or install runs at a time.
    private val work = Any()
    // status, error and release are guarded by lock.
    private val lock = Any()
    private var status = "idle"
    private var error: String? = null
    private var release: UpdateRelease? = null

    // Android's installer answers here. When it needs the user's confirmation, its screen is
    // shown; only a reported failure changes the state.
    private val result = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
            if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else if (code != PackageInstaller.STATUS_SUCCESS) {
                set("error", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "The update was not installed.")
            }
        }
    }

    init {
        val filter = IntentFilter(INSTALL_RESULT)
        if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(result, filter, Context.RECEIVER_NOT_EXPORTED)
        else ctx.registerReceiver(result, filter)
    }

    /** Removes APKs of builds already installed, then checks now and every 12 hours. */
    fun start() {
        if (feed == null) return
        timer.execute { runCatching { val installed = installedCode(); cleanUp { it <= installed } } }
        timer.scheduleWithFixedDelay({ runCatching { checkNow() } }, 0, 12, TimeUnit.HOURS)
    }

    fun stateJson(): String = synchronized(lock) {
        val r = release
        JSONObject()
            .put("enabled", feed != null)
            .put("status", status)
            .putOpt("error", error)
            .putOpt("code", r?.code)
            .putOpt("name", r?.name)
            .putOpt("notes", r?.notes)
            .putOpt("size", r?.size)
            .toString()
    }

    /** Fetches the feed and offers its release when it is newer than this build and not put aside. */
    fun checkNow(): String {
        val url = feed ?: return stateJson()
        synchronized(work) {
            set("checking", null)
            try {
                val o = JSONObject(fetchFeed(url))
                val r = checkedRelease(url, o.optLong("code"), o.optString("name"), o.optString("apk"),
                    o.optString("sha256"), o.optLong("size"), o.optString("notes"))
                val offered = r.code > installedCode() && r.code > prefs.getLong("later", 0)
                synchronized(lock) { release = if (offered) r else null }
                set(if (offered) "available" else "idle", null)
            } catch (e: Exception) {
                fail(e)
            }
        }
        return stateJson()
    }

    /** Downloads the offered release, checks it and hands it to Android's installer. */
    fun install(): String {
        synchronized(work) {
            val r = synchronized(lock) { release } ?: return stateJson()
            set("downloading", null)
            val file = try { download(r) } catch (e: Exception) { fail(e); return stateJson() }
            try {
                handOver(file)
                set("ready", null)
            } catch (e: Exception) {
                set("error", "Android could not start the install: ${e.message}")
            }
        }
        return stateJson()
    }

    /** Puts the offered release aside until the feed offers a newer one. */
    fun later(): String {
        val r = synchronized(lock) { release.also { release = null } } ?: return stateJson()
        prefs.edit().putLong("later", r.code).apply()
        set("idle", null)
        return stateJson()
    }

    private fun set(value: String, message: String?) {
        synchronized(lock) { status = value; error = message }
        hub.publish("update", stateJson())
    }

    private fun fail(e: Exception) = set("error", when (e) {
        is UpdateProblem, is SourceException -> e.message
        is JSONException -> "The update information is unreadable."
        is IOException -> "Can't reach the update server: ${e.message}"
        else -> e.message ?: "The update failed."
    })

    private fun installedCode(): Long {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    }

    // The feed is read up to MAX_FEED_BYTES; a longer one is refused.
    private fun fetchFeed(url: String): String {
        val c = Http.open(url, USER_AGENT, 30_000)
        Http.check(c, "update information")
        try {
            val out = ByteArrayOutputStream()
            Http.body(c).use { input ->
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    if (out.size() > MAX_FEED_BYTES) throw UpdateProblem("The update information is too large.")
                }
            }
            return out.toString("UTF-8")
        } finally {
            c.disconnect()
        }
    }

    // Saves the APK in the cache as TvPal-<code>.apk; other downloads go first. A file that is not
    // exactly the announced size and checksum is deleted.
    private fun download(r: UpdateRelease): File {
        cleanUp { it != r.code }
        val file = File(ctx.cacheDir, "TvPal-${r.code}.apk")
        val c = Http.open(r.apk, USER_AGENT, 60_000)
        Http.check(c, "update")
        try {
            val sha = MessageDigest.getInstance("SHA-256")
            var total = 0L
            Http.body(c).use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        if (total > r.size) throw UpdateProblem("The download is larger than announced.")
                        sha.update(buf, 0, n)
                        out.write(buf, 0, n)
                    }
                }
            }
            if (total != r.size) throw UpdateProblem("The download is smaller than announced.")
            if (sha.digest().joinToString("") { "%02x".format(it) } != r.sha256)
                throw UpdateProblem("The download does not match its checksum.")
            return file
        } catch (e: Exception) {
            file.delete()
            throw e
        } finally {
            c.disconnect()
        }
    }

    private fun handOver(file: File) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setSize(file.length())
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite(file.name, 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // The installer fills in the status, so the intent stays mutable.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            val done = PendingIntent.getBroadcast(ctx, id, Intent(INSTALL_RESULT).setPackage(ctx.packageName), flags)
            session.commit(done.intentSender)
        }
    }

    // Deletes downloaded APKs whose number matches [gone].
    private fun cleanUp(gone: (Long) -> Boolean) {
        ctx.cacheDir.listFiles()?.forEach { f ->
            val n = UPDATE_APK_NAME.matchEntire(f.name)?.groupValues?.get(1)?.toLongOrNull() ?: return@forEach
            if (gone(n)) f.delete()
        }
    }

    private companion object {
        const val INSTALL_RESULT = "app.cydatro.UPDATE_RESULT"
        const val USER_AGENT = "CydaTro"
    }
}
