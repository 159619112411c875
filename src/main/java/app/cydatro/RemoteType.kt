/*
 * Runs a short-lived HTTP server on this device's LAN address so a phone can type text that is
 * published to the hub. start picks a site-local IPv4 address, draws a random code, binds the
 * first free port among 7880, 7881 or any port, and schedules stop for the end of the session on a
 * single timer thread. Each request goes through LanServer.serve, which checks the first path
 * segment against the code, counts failures, and forwards a POST to the text path to the hub.
 * start and stop are synchronized on this instance, and stop clears server, session and the expiry
 * task together.
 */
package app.cydatro

import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Serves the plain-text page a phone on the same network opens to type into the search field.
 *
 * The address is `{lan-ip}:{port}/{code}`: the random path segment is the pairing secret, and every
 * request must match it. After enough wrong codes the server stops itself, and it also stops when
 * the session expires.
 *
 * What the phone sends is published to the hub as `remoteText`.
 */
class RemoteType(
    private val core: Core,
) {
    /**
     * One daemon thread runs both the session expiry and the lockout stop, so those two never
     * overlap, and the thread does not keep the process alive.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "cydatro-phone-typing").apply { isDaemon = true } }

    private var server: LanServer? = null
    private var expiry: ScheduledFuture<*>? = null
    private var session: RemoteSetup.Session? = null

    @Synchronized
    @Throws(SourceException::class)
    fun start(): RemoteSetup.Session {
        // A session whose expiresAt is still after now() is returned as is, so repeated calls give
        // the same URL and code instead of opening a second server.
        session?.takeIf { it.expiresAt > now() }?.let { return it }
        stop()
        // Any exception while reading interfaces is treated the same as having no address.
        val address = runCatching { lanAddress() }.getOrNull()
            ?: throw SourceException("Connect this device to Wi-Fi or Ethernet first.")
        val random = SecureRandom()
        // 8 characters from a 32-letter alphabet give 32^8 = 2^40, about 1.1 trillion possible
        // codes.
        val code = String(CharArray(SESSION_LEN) { ALPHABET[random.nextInt(ALPHABET.length)] })
        var lan: LanServer? = null
        // Port 0 lets the system pick any free port. An IOException means the port is busy, so the
        // next one is tried.
        for (port in listOf(7880, 7881, 0)) {
            val candidate = LanServer(port, code)
            try {
                // The second argument runs NanoHTTPD's listener threads as daemons.
                candidate.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
                lan = candidate
                break
            } catch (_: IOException) {
                continue
            }
        }
        val opened = lan ?: throw SourceException("Could not open the typing page on this device.")
        server = opened
        // listeningPort is the bound port, which is the system-chosen one when port 0 was used.
        val value =
            RemoteSetup.Session(
                code,
                "http://$address:${opened.listeningPort}/$code",
                now() + SESSION_SECONDS,
            )
        session = value
        // Fires after 900 seconds, matching the expiresAt stored in the session.
        expiry = timer.schedule(Runnable { stop() }, SESSION_SECONDS, TimeUnit.SECONDS)
        Log.i("", "Phone typing page open on port ${opened.listeningPort}")
        return value
    }

    @Synchronized
    fun stop() {
        // cancel(false) does not interrupt a stop that is already running on the timer thread.
        expiry?.cancel(false)
        expiry = null
        // Returns early when no server is open, so stop can be called any number of times.
        val opened = server ?: return
        server = null
        session = null
        // Failures while shutting down are ignored, so the fields above are already cleared either
        // way.
        runCatching { opened.stop() }
    }

    /**
     * Keeps interfaces that are up, not loopback and not virtual, and sorts names starting with
     * "wlan" first. It then returns the first private IPv4 address (10/8, 172.16/12, 192.168/16),
     * or null when there is none.
     */
    private fun lanAddress(): String? =
        NetworkInterface.getNetworkInterfaces()
            ?.toList()
            ?.asSequence()
            ?.filter { it.isUp && !it.isLoopback && !it.isVirtual }
            ?.sortedBy { link -> if (link.name.startsWith("wlan")) 0 else if (link.name.startsWith("")) 1 else 2 }
            ?.flatMap { link ->
                link.inetAddresses.toList()
                    .asSequence()
                    .filterIsInstance<Inet4Address>()
                    .filter { it.isSiteLocalAddress }
                    .map { it.hostAddress }
            }
            ?.firstOrNull()

    private inner class LanServer(
        port: Int,
        private val code: String,
    ) : NanoHTTPD(port) {
        // The count belongs to one LanServer, so each new session starts at zero. It is only
        // changed inside synchronized(this).
        private var failures = 0

        override fun serve(session: IHTTPSession): Response {
            val uri = session.uri ?: "/"
            val segments = uri.trim(*charArrayOf()).split(*charArrayOf())
            val supplied = segments.firstOrNull().orEmpty()
            // MessageDigest.isEqual takes the same time wherever the bytes differ. Uppercasing
            // lets "abcd2345" match "ABCD2345". An empty segment is always rejected.
            val authentic =
                supplied.isNotEmpty() &&
                    MessageDigest.isEqual(
                        supplied.uppercase().toByteArray(Charsets.UTF_8),
                        code.toByteArray(Charsets.UTF_8),
                    )
            if (!authentic) {
                // For example, the 20th wrong request sets locked to true.
                val locked = synchronized(this) { ++failures >= MAX_FAILURES }
                // After enough wrong codes, stop the server so guessing ends this session.
                if (locked) {
                    // The stop is handed to the timer thread instead of being run inside this
                    // server's own request handler.
                    timer.execute { this@RemoteType.stop() }
                }
                return html(
                    Response.Status.NOT_FOUND,
                    page("<h2>Not found</h2><p>Open <strong>Search</strong> on your TV and scan the new code.</p>"),
                )
            }
            // A GET, or a POST to any path other than /{code}/text, gets an empty form.
            if (session.method != Method.POST || segments.getOrNull(1) != "text") {
                return html(Response.Status.OK, formPage(""))
            }
            // A missing or unparsable Content-Length counts as 0. Bodies declared over 4096 bytes
            // are refused before parseBody reads them.
            val length = session.headers["content-length"]?.toLongOrNull() ?: 0L
            if (length > MAX_BODY) {
                return html(Response.Status.BAD_REQUEST, page("<h2>Too long</h2>"))
            }
            session.parseBody(HashMap())
            val text = session.parameters[""]?.firstOrNull().orEmpty().take(MAX_TEXT)
            // The text is sent as a JSON object with a single "text" field.
            core.hub.publish("remoteText", JSONObject().put("text", text).toString())
            // The reply shows the same text in the input, escaped by esc.
            return html(Response.Status.OK, formPage(text))
        }

        private fun html(
            status: Response.IStatus,
            body: String,
        ): Response =
            newFixedLengthResponse(status, "text/html; charset=utf-8", body).apply {
                // no-store and no-referrer keep the URL that carries the code out of caches and
                // Referer headers.
                addHeader("Cache-Control", "no-store")
                addHeader("Referrer-Policy", "no-referrer")
                addHeader("X-Content-Type-Options", "nosniff")
                addHeader("X-Frame-Options", "DENY")
                // Inline style and script are allowed because the form page uses them, and fetch
                // and form posts may only go to the same origin.
                addHeader(
                    "Content-Security-Policy",
                    "default-src 'none'; style-src 'unsafe-inline'; script-src 'unsafe-inline'; " +
                        "connect-src 'self'; form-action 'self'; frame-ancestors 'none'; base-uri 'none'",
                )
            }

        // Every response is sent uncompressed.
        override fun useGzipWhenAccepted(r: Response) = false
    }

    companion object {
        private const val SESSION_LEN = 8
        private const val SESSION_SECONDS = 900L
        private const val MAX_FAILURES = 20
        private const val MAX_TEXT = 200
        private const val MAX_BODY = 4 * 1024

        // Leaves out lookalike characters (I, O, 0, 1).
        private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        private fun esc(v: String): String =
            v.replace("&", "")
                .replace("<", "")
                .replace(">", "")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")

        /**
         * Wraps the given HTML in one shared document with inline styles, used by every response.
         */
        private fun page(body: String): String =
            "<!doctype html>\n<html lang=\"en\"><head><meta charset=\"utf-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
                "<meta name=\"color-scheme\" content=\"dark\"><title>Type on your TV</title>\n" +
                "<style>\n" +
                ":root{--bg:#0b0d12;--panel:#161a23;--line:#2b3242;--text:#edf0f5;--muted:#aab2c1;--accent:#27b266;--ink:#03140a}\n" +
                "*{box-sizing:border-box}\nbody{margin:0;background:var(--bg);color:var(--text);font:16px/1.45 system-ui,-apple-system,\"Segoe UI\",Roboto,sans-serif}\n" +
                "main{max-width:30rem;margin:0 auto;padding:1.6rem 1.1rem 2.5rem}\n" +
                ".brand{margin:0 0 .3rem;font-size:2rem;font-weight:800;letter-spacing:-.02em}\n" +
                ".brand b{color:var(--accent)}\n" +
                "h2{margin:1.2rem 0 .3rem;font-size:1.3rem}\n" +
                "p{color:var(--muted);margin:.2rem 0 1.2rem}\n" +
                "input{width:100%;padding:.95rem;font:inherit;font-size:1.1rem;color:var(--text);background:var(--panel);border:1px solid var(--line);border-radius:.7rem}\n" +
                "input:focus{outline:none;border-color:var(--accent);box-shadow:0 0 0 3px rgba(39,178,102,.25)}\n" +
                ".state{margin-top:.8rem;font-size:.9rem;color:var(--muted)}\n" +
                ".state.ok{color:var(--accent)}\n" +
                "</style></head>\n<body><main><h1 class=\"brand\"><b>Se</b>V IPTV</h1>\n" +
                body +
                "\n</main></body></html>"

        /**
         * The script strips a trailing "/" or "/text" from the path, so from /CODE or /CODE/text
         * it always posts to /CODE/text. It sends 250 ms after the last keystroke and on submit,
         * then shows a status based on r.ok.
         */
        private fun formPage(
            text: String,
        ): String =
            page(
                "<p>Type here and it appears in the search on your TV.</p>\n" +
                    "<form id=\"f\" method=\"post\" action=\"text\"><input id=\"q\" name=\"q\" type=\"search\" value=\"${esc(text)}\" " +
                    "autofocus autocomplete=\"off\" autocapitalize=\"off\" spellcheck=\"false\" enterkeyhint=\"search\" " +
                    "placeholder=\"Channels, programmes, movies, series\"></form>\n" +
                    "<p id=\"s\" class=\"state\">Phone and TV must be on the same Wi-Fi.</p>\n" +
                    // Sends after a short pause in typing, and on submit.
                    "<script>\n" +
                    "var q=document.getElementById('q'),s=document.getElementById('s'),t;\n" +
                    "var base=location.pathname.replace(/\\/(text)?$/,'');\n" +
                    "function send(){fetch(base+'/text',{method:'POST',headers:{'Content-Type':'application/x-www-form-urlencoded'},body:'q='+encodeURIComponent(q.value)})\n" +
                    ".then(function(r){s.textContent=r.ok?'On your TV':'Your TV stopped listening. Open Search on the TV again.';s.className=r.ok?'state ok':'state'})\n" +
                    ".catch(function(){s.textContent='Can\\'t reach your TV. Check that both are on the same Wi-Fi.';s.className='state'})}\n" +
                    "q.addEventListener('input',function(){clearTimeout(t);t=setTimeout(send,250)});\n" +
                    "document.getElementById('f').addEventListener('submit',function(e){e.preventDefault();send();q.blur()});\n" +
                    "</script>",
            )
    }
}
