package app.cydatro

import java.net.URL
import java.util.Locale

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
