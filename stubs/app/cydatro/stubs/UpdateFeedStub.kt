// Stand-in for the app's update feed: the release information Updater fetches from the address in
// www/update.json, and the APK it links to (any bytes; the feed carries their real size and SHA-256).
package app.cydatro.stubs

import fi.iki.elonen.NanoHTTPD
import java.security.MessageDigest
import kotlin.random.Random
import org.json.JSONObject

/**
 * Serves /update/feed.json and /update/TvPal-<code>.apk. [fault] makes the feed wrong on purpose:
 * "checksum" (a digest of other bytes), "host" (the APK on another host name), "size" (one byte
 * short of the file's real size); POST /update/fault?value=... changes it while running.
 */
class UpdateFeedStub(
    port: Int = PORT,
    private val code: Long = 2,
    @Volatile var fault: String = "",
) : NanoHTTPD("127.0.0.1", port) {
    private val apk = Random(code).nextBytes(96 * 1024)
    private val sha256 = hex(MessageDigest.getInstance("SHA-256").digest(apk))
    private val apkName = "TvPal-$code.apk"

    override fun serve(session: IHTTPSession): Response = when {
        session.method == Method.POST && session.uri == "/update/fault" -> {
            fault = session.parameters["value"]?.firstOrNull().orEmpty()
            newFixedLengthResponse(Response.Status.OK, "text/plain", "fault=$fault")
        }
        session.uri == "/update/feed.json" -> newFixedLengthResponse(Response.Status.OK, "application/json", feed())
        session.uri == "/update/$apkName" ->
            newFixedLengthResponse(Response.Status.OK, "application/vnd.android.package-archive", apk.inputStream(), apk.size.toLong())
        else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found")
    }

    private fun feed(): String = JSONObject()
        .put("code", code)
        .put("name", "Build $code")
        // A relative link resolves against the feed's address; "host" names this server differently.
        .put("apk", if (fault == "host") "http://localhost:$listeningPort/update/$apkName" else apkName)
        .put("sha256", if (fault == "checksum") hex(MessageDigest.getInstance("SHA-256").digest(apk.reversedArray())) else sha256)
        .put("size", if (fault == "size") apk.size - 1 else apk.size)
        .put("notes", "Stand-in build $code.")
        .toString()

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    companion object {
        const val PORT = 8782
    }
}
