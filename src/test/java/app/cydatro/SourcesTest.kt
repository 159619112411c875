/*
 * Exercises playlist sources through the API against ProviderStub on a free port. It covers
 * adding, editing, refreshing, activating and deleting an account, refusals of bad logins and
 * addresses, M3U and portal additions, Http.open's header rules across redirects, and the refresh
 * timer. Most calls run inside refreshed, which subscribes to the event hub first and then waits
 * for a refresh event with busy false, so assertions follow the finished refresh. Each test except
 * the redirect one launches MainActivity itself, which lets the timer test write to the database
 * before the app starts.
 */
package app.cydatro

import app.cydatro.stubs.ProviderStub
import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 2: playlist sources through the API against the stand-in provider. */
@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    private val provider = ProviderStub(0).apply { start() }
    private val base = "http://127.0.0.1:${provider.listeningPort}"
    private val app = RuntimeEnvironment.getApplication() as CydaTroApp
    /**
     * core is re-read on each use, not captured when the test is built.
     */
    private val core get() = app.core

    @After fun stop() = provider.stop()

    private fun launch() { Robolectric.buildActivity(MainActivity::class.java).setup() }

    private fun xtream(user: String, pass: String) =
        JSONObject().put("kind", "xtream").put("url", base).put("username", user).put("password", pass).toString()

    private fun source(id: Long) = core.sources.get(id)!!

    @Test
    fun xtreamSourceIsAddedEditedRefreshedMadeActiveAndDeleted() {
        launch()
        // The id comes from the POST answer; refreshed returns it once the refresh is done.
        val id = refreshed(core) { JSONObject(core.call("POST", "/api/sources", xtream("demo", "demo123")).second).getLong("id") }
        val s = JSONObject(core.call("GET", "/api/state").second).getJSONArray("sources").getJSONObject(0)
        assertEquals(id, s.getLong(""))
        assertEquals("xtream", s.getString("kind"))
        assertTrue(s.getJSONObject("account").getBoolean("auth"))
        // These counts come from the stub's catalogue: 3 films, 1 series and 9 live channels.
        assertEquals("""{"movies":3,"series":1,"live":9}""", s.getJSONObject("counts").toString())
        // Xmltv.import asks the pull parser for the blank feature "" (Xmltv.import), so the guide stops there.
        assertEquals("error", s.getString("status"))
        assertTrue(s.getString("statusMessage").startsWith("TV guide failed: unsupported feature: "))

        // A URL with player_api.php is stored as the bare base, and a blank password keeps the
        // stored one.
        refreshed(core) { core.call("PUT", "/api/sources/$id", """{"name":"Home","url":"$base/player_api.php?x=1","password":""}""") }
        assertEquals("Home", source(id).name)
        assertEquals(base, source(id).url)
        assertEquals("demo123", source(id).password)

        val at = source(id).refreshedAt
        // With playlist=false, refreshedAt stays the same, so it changes only on playlist
        // refreshes.
        refreshed(core) { assertEquals(200, core.call("POST", "/api/sources/$id/refresh?playlist=false").first) }
        assertEquals(at, source(id).refreshedAt)

        // The answer is the source list. An unknown id gives 404, and an empty body clears the
        // choice.
        val listed = JSONArray(core.call("PUT", "/api/active-playlist", """{"id":$id}""").second)
        assertTrue(listed.getJSONObject(0).getBoolean("active"))
        assertEquals(404, core.call("PUT", "/api/active-playlist", """{"id":99}""").first)
        assertFalse(JSONArray(core.call("PUT", "/api/active-playlist", "{}").second).getJSONObject(0).getBoolean("active"))

        // Deleting the source also removes its channels.
        assertEquals(200, core.call("DELETE", "/api/sources/$id").first)
        assertTrue(core.sources.list().isEmpty())
        assertEquals(0L, core.db.read { it.long("SELECT COUNT(*) FROM channels") })
    }

    @Test
    fun wrongCredentialsAndExpiredAccountsAreRefused() {
        launch()
        val wrong = core.call("POST", "/api/sources", xtream("demo", "nope"))
        // A wrong login is refused with a readable message, and an address with nothing listening
        // reports the connection failure.
        assertEquals(400 to "Login failed: check the username and password.", wrong.first to JSONObject(wrong.second).getString("error"))
        val gone = core.call("POST", "/api/sources", JSONObject().put("kind", "xtream").put("url", "http://127.0.0.1:1").put("username", "a").put("password", "b").toString())
        assertTrue(JSONObject(gone.second).getString("error").startsWith("Could not reach the server: "))
        val id = refreshed(core) { JSONObject(core.call("POST", "/api/sources", xtream("expired", "expired")).second).getLong("id") }
        // An expired account is still added, but it gets a status message and no channels.
        assertEquals("The provider reports this account as expired.", source(id).statusMessage)
        assertEquals(0L, core.db.read { it.long("SELECT COUNT(*) FROM channels") })
        // A get.php link given as a playlist whose player API takes its login is kept as an Xtream account.
        val link = JSONObject().put("kind", "").put("url", "$base/get.php?username=demo&password=demo123&type=m3u").toString()
        val linked = refreshed(core) { JSONObject(core.call("POST", "/api/sources", link).second).getLong("id") }
        // The stored URL is the bare base, without get.php or its query.
        assertEquals("xtream" to base, source(linked).kind to source(linked).url)
    }

    @Test
    fun m3uPlaylistStopsAtTheBlankEndingsAndYearPattern() {
        launch()
        val body = JSONObject().put("kind", "").put("url", "$base/playlist.m3u").toString()
        val id = refreshed(core) { JSONObject(core.call("POST", "/api/sources", body).second).getLong("id") }
        assertEquals("", source(id).kind)
        // classify's endings are blank, so every entry reads as a film, and yearInName = Regex("")
        // has no group 1 (SourceManager.refreshM3u).
        assertEquals("error" to "Unexpected error: No group 1", source(id).status to source(id).statusMessage)
        assertEquals(0L, core.db.read { it.long("SELECT COUNT(*) FROM channels") })
        // Editing an unknown source gives 404.
        assertEquals(404, core.call("PUT", "/api/sources/99", "{}").first)
    }

    @Test
    fun stalkerPortalStopsAtTheBlankDigestName() {
        launch()
        // Each attempt returns its status and error text.
        fun add(url: String, mac: String) = core.call("POST", "/api/sources",
            JSONObject().put("kind", "stalker").put("url", url).put("mac", mac).toString()).let { it.first to JSONObject(it.second).getString("error") }
        // A MAC with only three octets is refused before any request is made.
        assertEquals(400 to "Enter the MAC address as 00:1A:79:XX:XX:XX.", add("$base/c/", "00:1A:79"))
        // The app's own server has no portal.php: every candidate address answers 404.
        assertEquals(400 to "No Stalker portal answered at that address. Check the portal URL.",
            add("http://127.0.0.1:${core.server.listeningPort}/c/", "00:1A:79:00:00:01"))
        // The handshake works; the sign-in's serial number is digested with the blank algorithm "" (StalkerClient.profileQuery).
        assertEquals(500 to "Unexpected error:  MessageDigest not available", add("$base/stalker_portal/c/", "00-1a-79-00-00-01"))
        // No failed attempt leaves a source behind.
        assertTrue(core.sources.list().isEmpty())
    }

    @Test
    fun aRedirectToAnotherHostCarriesNoCredentials() {
        val seen = ArrayList<Map<String, String>>()
        // Any path other than the two redirects records its request headers. /elsewhere redirects
        // to localhost, a different host name on the same port, while /here stays on 127.0.0.1.
        val server = object : NanoHTTPD("127.0.0.1", 0) {
            override fun serve(session: IHTTPSession): Response = when (session.uri) {
                "/elsewhere" -> redirect("http://localhost:$listeningPort/portal")
                "/here" -> redirect("/portal")
                else -> { seen += session.headers; newFixedLengthResponse("ok") }
            }
            fun redirect(to: String) = newFixedLengthResponse(Response.Status.REDIRECT, MIME_PLAINTEXT, "").apply { addHeader("Location", to) }
        }.apply { start() }
        try {
            val headers = mapOf("Authorization" to "Bearer t", "Cookie" to "mac=00:1A:79:00:00:01", "Referer" to "r")
            // Each open follows its redirect to /portal, and disconnect closes it.
            for (path in listOf("/elsewhere", "/here")) Http.open("http://127.0.0.1:${server.listeningPort}$path", "ua", headers = headers).disconnect()
        } finally { server.stop() }
        // Authorization and Cookie reach /portal only through the same-host redirect, while
        // Referer is sent both times. NanoHTTPD lower-cases the header names.
        assertEquals(listOf(null, "Bearer t"), seen.map { it["authorization"] })
        assertEquals(listOf(null, "mac=00:1A:79:00:00:01"), seen.map { it["cookie"] })
        assertEquals(listOf("r", "r"), seen.map { it["referer"] })
    }

    @Test
    fun aStoredPlaylistIsRefreshedByTheTimer() {
        // The source row is written straight to the database before launch, so only the timer can
        // refresh it.
        core.db.write {
            it.exec("INSERT INTO sources (name, kind, url, username, password, created_at) VALUES ('Home', 'xtream', ?1, 'demo', 'demo123', ?2)", base, now())
        }
        launch()
        // refreshedAt is set once the timer's refresh has run, and by then the stub's nine live
        // channels are imported.
        waitFor(30, "the timer refresh") { core.sources.list().single().refreshedAt != null }
        assertEquals(9L, core.db.read { it.long("SELECT COUNT(*) FROM channels") })
    }
}

/** Runs [action] and waits for the refresh it queues to finish. */
fun <T> refreshed(core: Core, action: () -> T): T {
    // Subscribing before action runs means its refresh event can't be missed.
    val events = core.hub.subscribe()
    try {
        val result = action()
        // Only a refresh event whose data begins with busy false ends the wait; other lines are
        // drained and ignored.
        waitFor(60, "the refresh") { generateSequence { events.poll() }.any { it.startsWith("event: refresh\ndata: {\"busy\":false") } }
        return result
    } finally {
        // The subscription is removed even when the action or the wait throws.
        core.hub.unsubscribe(events)
    }
}
