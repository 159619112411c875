/*
 * Runs a short-lived HTTP server on the local network so a phone can send a playlist login, or a
 * cloud account sign-in, to this device. start() picks a LAN IPv4 address and a code, opens a
 * LanServer on the first port that binds, and schedules expiry on a single daemon timer thread.
 * Each request must name the code as its path; POSTs are handled one at a time and end by adding a
 * source or signing in. A success sets done and schedules a delayed stop through stopLater(). The
 * server, session and expiry fields are changed only while holding the RemoteSetup lock.
 */
package app.cydatro

import android.util.Log

import fi.iki.elonen.NanoHTTPD

import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.KeyPair
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

// Lets a phone on the same network send a provider or account login to this
// TV. Opens a LAN page at a one-time code URL that the TV shows; wrong codes
// are counted against a limit and the session expires after a while.
class RemoteSetup(private val core: Core) {
    /**
     * The value start() hands out; expiresAt is now() at creation plus SESSION_SECONDS (900).
     */
    class Session(val code: String, val url: String, val expiresAt: Long) {
        /**
         * Serializes the three session values under the keys "code", "url" and "expiresAt".
         */
        fun toJson(): JSONObject = JSONObject().put("code", code).put("url", url).put("expiresAt", expiresAt)
    }

    // Serves the sign-in page for one session code.
    private inner class LanServer(port: Int, private val code: String, private val keys: KeyPair?) : NanoHTTPD(port) {
        /**
         * Volatile because request threads write it and start() reads it on another thread; once
         * true, every matching request gets the done page.
         */
        @Volatile
        var done = false
        /**
         * Wrong codes and failed phone handoffs share this counter; it is only changed while this
         * server object's lock is held.
         */
        private var failures = 0
        /**
         * Set by compareAndSet when a submission begins and cleared in submit's finally block, so
         * a concurrent POST gets the "still checking" form instead of running at the same time.
         */
        private val busy = AtomicBoolean(false)

        /**
         * Each branch returns a complete HTML or JSON response; neither an unknown path nor a
         * wrong code reveals whether the server expects a code.
         */
        override fun serve(session: IHTTPSession): Response {
            // Trimming slashes turns "/ABCD2345/" into "ABCD2345", so the code may be typed with
            // or without slashes.
            val uri = session.uri.orEmpty().trim('/')
            // The bare root and browser probes don't count as failed guesses.
            if (uri.isEmpty() || uri == "favicon.ico" || uri == "robots.txt") {
                return html(Response.Status.NOT_FOUND, closedPage("Not found."))
            }
            // The path is uppercased before comparing, so a code typed in lower case still
            // matches. MessageDigest.isEqual returns false when the two byte arrays differ in
            // length.
            val guess = uri.uppercase().toByteArray()
            val expected = code.toByteArray()
            if (!MessageDigest.isEqual(guess, expected)) {
                // After the limit is reached, tear down outside this request handler.
                if (synchronized(this) { ++failures } >= MAX_FAILURES) timer.execute { this@RemoteSetup.stop("attempts") }
                return html(Response.Status.NOT_FOUND, closedPage("Not found."))
            }
            // Checked only after the code matches, so only a phone that knows the code sees the
            // done page.
            if (done) return html(Response.Status.OK, donePage())
            return when (session.method) {
                Method.GET -> html(Response.Status.OK, formPage(null, emptyMap(), account(), appLink = appLink(session)))
                Method.POST -> submit(session)
                else -> html(Response.Status.METHOD_NOT_ALLOWED, closedPage("Not allowed."))
            }
        }

        /**
         * Rejects oversized bodies, reads the form, then either hands off to pair() or signIn() or
         * builds a source JSON from the chosen tab and adds it.
         */
        private fun submit(session: IHTTPSession): Response {
            // A missing or unparsable Content-Length counts as 0 and passes the check; only a
            // declared length over 16384 is refused.
            val length = session.headers["content-length"]?.toLongOrNull() ?: 0L
            if (length > MAX_BODY) return html(Response.Status.BAD_REQUEST, closedPage("That form was too large."))
            session.parseBody(HashMap())
            // Keeps the first value of each parameter, trimmed; an empty value list becomes "".
            val fields = session.parameters.mapValues { it.value.firstOrNull()?.trim().orEmpty() }
            // Only one submission is handled at a time.
            if (!busy.compareAndSet(false, true)) {
                return html(Response.Status.OK, formPage("Your TV is still checking the last login. Give it a moment.", fields, account()))
            }
            return try {
                // These returns run inside the try, so the finally block still clears busy.
                if (fields["kind"] == "pair") return pair(fields)
                if (fields["kind"] == "account") return signIn(fields)
                val body = JSONObject()
                when {
                    fields["kind"] == "m3u" -> {
                        // Both the playlist and guide links go through withScheme; the guide link
                        // is only added when it is not empty.
                        body.put("kind", "m3u").put("url", withScheme(fields["m3u"]))
                        fields["epg"]?.takeIf { it.isNotEmpty() }?.let { body.put("epgUrl", withScheme(it)) }
                    }
                    fields["kind"] == "stalker" ->
                        body.put("kind", "stalker").put("url", withScheme(fields["portal"])).put("mac", fields["mac"])
                    else ->
                        body.put("kind", "xtream").put("url", withScheme(fields["server"]))
                            .put("username", fields["username"]).put("password", fields["password"])
                }
                // An empty name is left out of the body instead of being saved as "".
                fields["name"]?.let { name -> (name.ifEmpty { null })?.let { body.put("name", it) } }
                // A SourceException from here, for example a rejected login, is caught below and
                // its message shown on the re-rendered form.
                val id = core.sources.add(body)
                core.cloud.touch()
                // Set before publishing, so a page reload during the three-second stop delay
                // already gets the done page.
                done = true
                core.sources.publishSources()
                core.hub.publish("remoteSetup", JSONObject().put("state", "added").put("id", id).toString())
                stopLater(this)
                html(Response.Status.OK, donePage())
            } catch (e: SourceException) {
                // The submitted fields go back into the form so the user need not retype them;
                // password inputs are rendered without a value, so passwords are not echoed.
                html(Response.Status.OK, formPage(e.message ?: "That didn't work. Check the details and try again.", fields, account()))
            } catch (e: Exception) {
                // Logs the exception only; the request holds credentials.
                Log.w("CydaTro", "Phone sign-in failed", e)
                // Any other exception's message is shown on the page.
                html(Response.Status.OK, formPage("Something went wrong on the TV: ${e.message}", fields, account()))
            } finally {
                busy.set(false)
            }
        }

        // Whether the account tab is offered.
        private fun account(): Boolean = core.cloud.wantsSignIn

        // The app link is offered only to Android browsers that reached the
        // page by IP address and port, unless the form was asked for with
        // "manual".
        private fun appLink(session: IHTTPSession): String? {
            // No handoff keys means cloud sign-in was off when the session started, so no app link
            // can be built.
            val keys = keys ?: return null
            if (!account() || session.parameters.containsKey("manual")) return null
            session.headers["user-agent"]?.takeIf { it.contains("Android") } ?: return null
            val host = session.headers["host"]?.takeIf { HOST.matches(it) } ?: return null
            return core.cloud.tvLink(host, code, keys)
        }

        // Finishes a sign-in handed over from the app on the phone.
        private fun pair(fields: Map<String, String>): Response {
            // Replies with JSON, not HTML, because this path is reached by the app on the phone;
            // errors come back as an "error" key.
            val keys = keys
                ?: return answer(JSONObject().put("error", "Cloud sign-in isn't set up on this TV."))
            return try {
                // The peer and box fields are passed on as sent, with a missing field passed as
                // "".
                core.cloud.signInFromPhone(keys, fields["peer"].orEmpty(), fields["box"].orEmpty())
                val playlists = core.sources.list().size
                // With no playlists after sign-in the page stays open, so the phone can still send
                // a provider login to the same session.
                if (playlists > 0) {
                    done = true
                    core.hub.publish("remoteSetup", JSONObject().put("state", "added").toString())
                    stopLater(this)
                }
                answer(JSONObject().put("ok", true).put("playlists", playlists))
            } catch (e: Exception) {
                if (e !is SourceException) Log.w("CydaTro", "Signing this TV in from a phone failed", e)
                // Failed handoffs count toward the same attempt limit.
                if (synchronized(this) { ++failures } >= MAX_FAILURES) timer.execute { this@RemoteSetup.stop("attempts") }
                answer(JSONObject().put("error", e.message ?: "That didn't work. Scan the code again."))
            }
        }

        /**
         * JSON reply for the app handoff; no-store keeps the result out of caches.
         */
        private fun answer(json: JSONObject): Response = newFixedLengthResponse(
            Response.Status.OK,
            "application/json; charset=utf-8",
            json.toString(),
        ).apply { addHeader("Cache-Control", "no-store") }

        // Signs the TV in to the cloud account entered on the phone.
        private fun signIn(fields: Map<String, String>): Response {
            // The "create" checkbox posts "on" only when ticked, so any other value means sign in
            // to an existing account.
            val out = core.cloud.signIn(fields["email"], fields["apass"], fields["create"] == "on", false)
            // A non-empty "confirm" string is shown as a notice, and the password field is dropped
            // from the refilled form.
            out.optString("confirm").ifEmpty { null }?.let { notice ->
                return html(Response.Status.OK, formPage(null, fields - "apass", account(), notice))
            }
            // A non-empty "locked" string gets a fixed message; the reason text itself is not
            // shown.
            out.optString("locked").takeIf { it.isNotEmpty() }?.let { reason ->
                return html(Response.Status.OK, formPage(
                    "Your saved TvPal data was sealed with an earlier password. Sign in " +
                        "with that one, or choose Start fresh in Settings on the TV.",
                    fields - "apass",
                    account(),
                ))
            }
            // No playlists yet: ask for the provider login next.
            if (core.sources.list().isEmpty()) {
                // The account tab is hidden and empty fields make the default provider tab
                // selected, so the next submission sends a provider login.
                return html(
                    Response.Status.OK,
                    formPage(
                        null,
                        emptyMap(),
                        account = false,
                        notice = "Signed in to TvPal. Now enter your provider login: it is saved to your account.",
                    ),
                )
            }
            // Playlists are already there: report it and close the page.
            done = true
            // Unlike submit(), this message carries no source id.
            core.hub.publish("remoteSetup", JSONObject().put("state", "added").toString())
            stopLater(this)
            return html(Response.Status.OK, donePage())
        }

        private fun withScheme(value: String?): String = when {
            value.isNullOrEmpty() -> ""
            value.contains("://") -> value
            else -> "http://$value"
        }

        /**
         * Every HTML page gets the same headers: no caching or referrer, no framing, no MIME
         * sniffing, and a CSP that allows no scripts, only inline styles, and form posts back to
         * this same origin.
         */
        private fun html(status: Response.IStatus, body: String): Response = newFixedLengthResponse(
            status,
            "text/html; charset=utf-8",
            body,
        ).apply {
            addHeader("Cache-Control", "no-store")
            addHeader("Referrer-Policy", "no-referrer")
            addHeader("X-Content-Type-Options", "nosniff")
            addHeader("X-Frame-Options", "DENY")
            addHeader(
                "Content-Security-Policy",
                "default-src 'none'; style-src 'unsafe-inline'; form-action 'self'; " +
                    "frame-ancestors 'none'; base-uri 'none'",
            )
        }

        // Responses are never compressed.
        override fun useGzipWhenAccepted(r: Response): Boolean = false
    }

    /**
     * The running server, or null when no session is open; stopLocked clears it together with
     * session.
     */
    private var server: LanServer? = null
    private var session: Session? = null
    /**
     * The pending expiry task; cancelled whenever the server is stopped early.
     */
    private var expiry: ScheduledFuture<*>? = null
    /**
     * One daemon thread runs the expiry, the delayed stops and the failure-limit stops, so they
     * never overlap each other and do not keep the process alive.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "cydatro-phone-setup").apply { isDaemon = true }
    }

    /**
     * Reuses the open session while it has not expired and no submission has finished; otherwise
     * the old one is stopped silently, with a null reason so nothing is published, and a new one
     * is built.
     */
    @Synchronized
    fun start(): Session {
        session?.let { active ->
            if (active.expiresAt > now() && server?.done == false) return active
        }
        stopLocked(null)

        // Fails before any socket is opened when no site-local IPv4 address is found.
        val address = lanAddress()
            ?: throw SourceException("Connect this device to Wi-Fi or Ethernet first.")
        // With cloud sign-in on, the code comes from the handoff key when it
        // can; otherwise it is random.
        val handoff = if (core.cloud.enabled) core.cloud.newHandoffKeys() else null
        // Uses tvCodeFor on the handoff public key when there is a handoff, and falls back to
        // newCode() when there is none or tvCodeFor returns null.
        val code = handoff?.let { tvCodeFor(it.public.encoded) } ?: newCode()
        // Tries 7878, then 7879, then port 0, where the system chooses any free port; an
        // IOException from start moves on to the next port.
        val attempt = listOf(7878, 7879, 0).firstNotNullOfOrNull { port ->
            LanServer(port, code, handoff).takeIf {
                try {
                    // The second argument makes NanoHTTPD's own threads daemon threads.
                    it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
                    true
                } catch (e: IOException) {
                    false
                }
            }
        } ?: throw SourceException("Could not open the sign-in page on this device.")
        server = attempt
        val active = Session(code, "http://$address:${attempt.listeningPort}/$code", now() + SESSION_SECONDS)
        session = active
        // Expiry calls stop("expired"), which publishes a "stopped" message with that reason.
        expiry = timer.schedule({ stop("expired") }, SESSION_SECONDS, TimeUnit.SECONDS)
        Log.i("CydaTro", "Phone sign-in page open on port ${attempt.listeningPort}")
        return active
    }

    @Synchronized
    fun stop(reason: String?) = stopLocked(reason)

    // A finished session is stopped after a short delay; any other is stopped now.
    @Synchronized
    fun close() {
        // Does nothing when no server is running.
        server?.let { current ->
            if (current.done) stopLater(current) else stopLocked(null)
        }
    }

    // Stops a little later so the response being sent can finish.
    private fun stopLater(current: LanServer) {
        // The identity check keeps a late timer task from stopping a newer server that start()
        // opened in the meantime.
        timer.schedule({
            synchronized(this) { if (server === current) stopLocked(null) }
        }, 3, TimeUnit.SECONDS)
    }

    /**
     * Caller must hold the RemoteSetup lock. The expiry task is cancelled without interrupting it,
     * since it may itself be the caller.
     */
    private fun stopLocked(reason: String?) {
        expiry?.cancel(false)
        expiry = null
        // Session and the "stopped" message are only touched when a server exists, so repeated
        // stops publish nothing.
        server?.let {
            server = null
            session = null
            // Errors while stopping are ignored, so the state above is cleared either way.
            runCatching { it.stop() }
            reason?.let { core.hub.publish("remoteSetup", JSONObject().put("state", "stopped").put("reason", it).toString()) }
        }
    }

    /**
     * Eight characters from a 32-symbol alphabet give 32^8 = 2^40 possible codes.
     */
    private fun newCode(): String {
        val random = SecureRandom()
        // Each character is drawn on its own with SecureRandom.nextInt.
        return CharArray(8) { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.concatToString()
    }

    /**
     * Any exception while listing interfaces gives null, which start() reports as "connect to
     * Wi-Fi or Ethernet".
     */
    private fun lanAddress(): String? = runCatching {
        // Interfaces that are down, loopback or virtual are ignored; getNetworkInterfaces may
        // return null, treated as no interfaces.
        val interfaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
        // Only site-local IPv4 addresses count, such as 192.168.x.x or 10.x.x.x. An interface
        // named "wlan…" ranks 0, "eth…" ranks 1 and any other 2; minByOrNull keeps the first
        // address among equal ranks.
        interfaces.flatMap { network ->
            network.inetAddresses.toList().filterIsInstance<Inet4Address>()
                .filter { it.isSiteLocalAddress }.map { network.name to it.hostAddress }
        }.minByOrNull { (name, _) -> if (name.startsWith("wlan")) 0 else if (name.startsWith("eth")) 1 else 2 }?.second
    }.getOrNull()

    companion object {
        private const val SESSION_SECONDS = 15L * 60
        // Reaching 20 shuts the session down; failures past that schedule more stop calls, which
        // do nothing once server is null.
        private const val MAX_FAILURES = 20
        // In bytes, as compared with the declared Content-Length.
        private const val MAX_BODY = 16_384
        private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        // Host header accepted for the app link: an IPv4 address with a port.
        private val HOST = Regex("""[0-9.]+:\d+""")

        // "&" is replaced first, so the entities added after it are not escaped a second time. A
        // null value becomes "".
        private fun esc(value: String?) = value.orEmpty()
            .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;")

        // Wraps a body in the shared page; head is placed inside <head>, which formPage uses for
        // the refresh tag.
        private fun shell(body: String, head: String = ""): String = """<!doctype html>
<html lang="en"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<meta name="color-scheme" content="dark"><title>Sign in on your TV</title>$head
<style>
:root{--bg:#0b0d12;--panel:#161a23;--line:#2b3242;--text:#edf0f5;--muted:#aab2c1;--accent:#27b266;--ink:#03140a}
*{box-sizing:border-box}
body{margin:0;background:var(--bg);color:var(--text);font:16px/1.45 system-ui,-apple-system,"Segoe UI",Roboto,sans-serif}
main{max-width:30rem;margin:0 auto;padding:1.6rem 1.1rem 2.5rem}
.brand{margin:0 0 .3rem;font-size:2rem;font-weight:800;letter-spacing:-.02em}
.brand b{color:var(--accent)}
h2{margin:1.2rem 0 .3rem;font-size:1.3rem}
p{color:var(--muted);margin:.2rem 0 1.2rem}
.err{margin:0 0 1rem;padding:.75rem .9rem;border-radius:.6rem;color:#ffd6d6;background:rgba(255,99,99,.12);border:1px solid rgba(255,99,99,.45)}
input[type=radio]{position:absolute;opacity:0;pointer-events:none}
.tabs{display:flex;gap:.35rem;margin:0 0 1.1rem;padding:.3rem;border-radius:.75rem;background:var(--panel)}
.tabs label{flex:1;padding:.65rem .4rem;border-radius:.55rem;text-align:center;font-weight:650;color:var(--muted)}
#k-x:checked~.tabs label[for=k-x],#k-m:checked~.tabs label[for=k-m],#k-s:checked~.tabs label[for=k-s],#k-a:checked~.tabs label[for=k-a]{color:var(--ink);background:var(--accent)}
#k-x:checked~.m3u,#k-x:checked~.stalker,#k-m:checked~.xtream,#k-m:checked~.stalker,#k-s:checked~.xtream,#k-s:checked~.m3u{display:none}
#k-a:checked~.xtream,#k-a:checked~.m3u,#k-a:checked~.stalker,#k-a:checked~.named,#k-x:checked~.account,#k-m:checked~.account,#k-s:checked~.account{display:none}
.ok{margin:0 0 1rem;padding:.75rem .9rem;border-radius:.6rem;background:rgba(39,178,102,.14);border:1px solid rgba(39,178,102,.45)}
label.c{display:flex;gap:.6rem;align-items:center;margin:0 0 .95rem;font-size:.92rem}
label.f{display:block;margin:0 0 .95rem;font-size:.92rem;font-weight:600}
label.f span{display:block;margin-bottom:.35rem}
label.f em{font-style:normal;font-weight:400;color:var(--muted)}
input[type=text],input[type=password]{width:100%;padding:.85rem;font:inherit;color:var(--text);background:var(--panel);border:1px solid var(--line);border-radius:.6rem}
input:focus{outline:none;border-color:var(--accent);box-shadow:0 0 0 3px rgba(39,178,102,.25)}
button{width:100%;margin-top:.5rem;padding:.95rem;font:inherit;font-weight:700;color:var(--ink);background:var(--accent);border:0;border-radius:.75rem}
.note{margin-top:1.3rem;font-size:.86rem}
a.app{display:block;padding:.95rem;text-align:center;font-weight:700;color:var(--ink);background:var(--accent);border-radius:.75rem;text-decoration:none}
a.app+.note{margin:.5rem 0 1.4rem}
</style></head>
<body><main><h1 class="brand"><b>Tv</b>Pal</h1>
$body
</main></body></html>"""

        // The tabs work without scripts: each tab is a hidden radio input, and the CSS sibling
        // rules hide every panel except the one for the checked radio.
        private fun formPage(
            error: String?,
            fields: Map<String, String>,
            account: Boolean,
            notice: String? = null,
            appLink: String? = null,
        ): String {
            // "account" is only chosen when the account tab is shown; any unknown or missing kind
            // falls back to the default tab.
            val provider = when {
                fields["kind"] == "m3u" -> "m3u"
                fields["kind"] == "stalker" -> "stalker"
                fields["kind"] == "account" && account -> "account"
                else -> "xtream"
            }
            // Marks exactly one radio as checked, the one matching provider.
            fun radio(value: String) = if (provider == value) " checked" else ""
            // An error and a notice may both be shown, error first.
            val explainer = (error?.let { "<div class=\"err\" role=\"alert\">${esc(it)}</div>" } ?: "") +
                (notice?.let { "<div class=\"ok\" role=\"status\">${esc(it)}</div>" } ?: "")
            // The radio and the label are both left out when account is false, so the account CSS
            // rules match nothing.
            val accountRadio = if (account) "\n<input type=\"radio\" name=\"kind\" value=\"account\" id=\"k-a\"${radio("account")}>" else ""
            val accountTab = if (account) "<label for=\"k-a\">TvPal account</label>" else ""
            val accountPanel = if (!account) "" else """
<div class="account">
<label class="f"><span>Email</span><input type="text" name="email" value="${esc(fields["email"])}" inputmode="email" autocomplete="email" autocapitalize="off" autocorrect="off" spellcheck="false"></label>
<label class="f"><span>Password</span><input type="password" name="apass" autocomplete="current-password"></label>
<label class="c"><input type="checkbox" name="create"${if (fields["create"] == "on") " checked" else ""}> Create a new account</label>
</div>"""
            // The link is escaped, since it is placed inside an HTML attribute.
            val appBlock = if (appLink != null) """<a class="app" href="${esc(appLink)}">Sign in with the TvPal app</a>
<p class="note">Signed in to TvPal on this phone? This opens the app: type the code your TV shows there and the TV is signed in. Otherwise enter a login below.</p>
""" else ""
            // Opens the app link right away; the form stays below it.
            val autoOpen = appLink?.let { """<meta http-equiv="refresh" content="0;url=${esc(it)}">""" } ?: ""
            // The form has no action attribute, so it posts back to the same code URL.
            return shell(
                """$appBlock<p>Enter the login your IPTV provider sent you. It goes straight to your TV.</p>
$explainer<form method="post" autocomplete="off">
<input type="radio" name="kind" value="xtream" id="k-x"${radio("xtream")}>
<input type="radio" name="kind" value="m3u" id="k-m"${radio("m3u")}>
<input type="radio" name="kind" value="stalker" id="k-s"${radio("stalker")}>$accountRadio
<div class="tabs"><label for="k-x">Xtream Codes</label><label for="k-m">M3U link</label><label for="k-s">Stalker portal</label>$accountTab</div>
<div class="xtream">
<label class="f"><span>Server address</span><input type="text" name="server" value="${esc(fields["server"])}" placeholder="http://example.com:8080" inputmode="url" autocapitalize="off" autocorrect="off" spellcheck="false"></label>
<label class="f"><span>Username</span><input type="text" name="username" value="${esc(fields["username"])}" autocapitalize="off" autocorrect="off" spellcheck="false"></label>
<label class="f"><span>Password</span><input type="password" name="password"></label>
</div>
<div class="m3u">
<label class="f"><span>Playlist link</span><input type="text" name="m3u" value="${esc(fields["m3u"])}" placeholder="http://example.com/get.php?..." inputmode="url" autocapitalize="off" autocorrect="off" spellcheck="false"></label>
<label class="f"><span>TV guide (XMLTV) link <em>optional</em></span><input type="text" name="epg" value="${esc(fields["epg"])}" inputmode="url" autocapitalize="off" autocorrect="off" spellcheck="false"></label>
</div>
<div class="stalker">
<label class="f"><span>Portal address</span><input type="text" name="portal" value="${esc(fields["portal"])}" placeholder="http://example.com:8080/c/" inputmode="url" autocapitalize="off" autocorrect="off" spellcheck="false"></label>
<label class="f"><span>MAC address</span><input type="text" name="mac" value="${esc(fields["mac"])}" placeholder="00:1A:79:XX:XX:XX" autocapitalize="characters" autocorrect="off" spellcheck="false"></label>
</div>
$accountPanel
<div class="named"><label class="f"><span>Name <em>optional</em></span><input type="text" name="name" value="${esc(fields["name"])}" placeholder="My provider"></label></div>
<button type="submit">Send to TV</button>
</form>
<p class="note">Your phone and TV need to be on the same Wi-Fi. This page closes once your TV has your login.</p>""",
                autoOpen,
            )
        }

        // Returned after a successful submission and to any request that names the code once done
        // is set.
        private fun donePage(): String = shell(
            """
            <h2>You're all set</h2>
            <p>Your TV is loading your channels now. You can close this page.</p>
            """.trimIndent(),
        )

        // The message is escaped; every caller passes a fixed string.
        private fun closedPage(message: String): String = shell(
            """
            <h2>${esc(message)}</h2>
            <p>To sign in from your phone, open <strong>Add playlist</strong> on your TV and scan the new code.</p>
            """.trimIndent(),
        )
    }
}
