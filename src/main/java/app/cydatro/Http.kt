package app.cydatro

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.zip.GZIPInputStream

/**
 * Shared HTTP helpers: open a request following redirects by hand, check the
 * answer, read the body and percent-encode query values.
 */
internal object Http {
    @Throws(SourceException::class, IOException::class)
    fun open(
        url: String,
        ua: String,
        readTimeoutMs: Int = 60_000,
        headers: Map<String, String> = emptyMap()
    ): HttpURLConnection {
        var current = URL(url)
        var sent = headers
        var hop = 0
        while (true) {
            val conn = current.openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = readTimeoutMs
            // Redirects are followed by hand below, so each hop keeps these settings and the hop
            // count is bounded.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", ua)
            conn.setRequestProperty("Accept-Encoding", "gzip")
            // Caller headers are set last and can replace the user agent or encoding.
            for ((key, value) in sent) conn.setRequestProperty(key, value)
            val code = conn.responseCode
            // 304 is not a redirect. The hop count is only read for redirects: six are followed,
            // and a seventh is returned as is, for check() to reject.
            if (code !in 301..308 || code == 304 || hop++ >= 6) return conn
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            if (location == null) throw SourceException("The server sent a redirect without an address.")
            // A relative Location resolves against the address that sent it.
            val next = URL(current, location)
            // Credentials stay with the host they were given for, and off plain http once on https.
            if (!next.host.equals(current.host, true) || (current.protocol == "https" && next.protocol == "http"))
                sent = sent.filterKeys { !it.equals("Authorization", true) && !it.equals("Cookie", true) }
            current = next
        }
    }

    /**
     * A readable error for a non-2xx answer.
     *
     * Disconnects [c] before throwing.
     */
    fun check(c: HttpURLConnection, what: String) {
        val code = c.responseCode
        if (code !in 200..299) {
            c.disconnect()
            throw SourceException(when (code) {
                401, 403 -> "The server refused the $what (HTTP $code)."
                404 -> "The server has no $what at that address (HTTP 404)."
                else -> "The server answered HTTP $code."
            })
        }
    }

    /** The body of [c] with a 64 KiB buffer, gunzipped when the server announced gzip. */
    @Throws(IOException::class)
    fun body(c: HttpURLConnection): InputStream {
        val raw = c.inputStream
        // contentEncoding is null without that header; the nullable equals then gives false.
        return if (c.contentEncoding.equals("gzip", ignoreCase = true)) {
            GZIPInputStream(raw, 65536)
        } else {
            BufferedInputStream(raw, 65536)
        }
    }

    /**
     * Escape [s] for use as one query value —
     * `URLEncoder` with `%20` in place of `+`, so a value with spaces or
     * reserved characters stays one parameter.
     */
    fun esc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
