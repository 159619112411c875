/*
 * Exercises the catalog side of Core by sending requests through core.call and comparing the
 * status and JSON bodies, sometimes checking database tables directly. Before each test, add()
 * builds MainActivity so the application's Core exists, then registers an Xtream account that
 * points at a local ProviderStub and keeps the account's row id in source. Helpers turn a provider
 * ext_id into a local row id and wrap GET and POST. Tests can then post favourites, hidden groups,
 * reminders and history marks by local id and read back what the endpoints report. The stub is
 * started when the test instance is built and stopped after each test.
 */
package app.cydatro

import app.cydatro.stubs.ProviderStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Jobs 3 to 7 through the API, on an Xtream account of the stand-in provider. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private val provider = ProviderStub(0).apply { start() }
    /**
     * The stub is built with 0 and its listeningPort is read back, so the account URL names the
     * port it really took.
     */
    private val base = "http://127.0.0.1:${provider.listeningPort}"
    private lateinit var core: Core
    /**
     * Row id of the account added in add(); the catchup and history tests pass it where a source
     * id is needed.
     */
    private var source = 0L

    @Before fun add() {
        // setup() runs the activity lifecycle, so the application object and its Core are ready
        // before any request.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        core = (activity.application as CydaTroApp).core
        val body = JSONObject().put("kind", "xtream").put("url", base).put("username", "demo").put("password", "demo123").toString()
        // The block posts the account and parses the new row id from the JSON body, which is the
        // second half of the status/body pair; source takes the Long that refreshed returns for
        // it.
        source = refreshed(core) { JSONObject(core.call("POST", "/api/sources", body).second).getLong("id") }
    }

    @After fun stop() = provider.stop()

    /**
     * The table name is spliced into the SQL and the ext_id is bound as ?1; the !! fails the test
     * at once when the provider's item was not imported.
     */
    private fun id(table: String, ext: String) = core.db.read { it.long("SELECT id FROM $table WHERE ext_id = ?1", ext) }!!
    /**
     * The path doubles as the assertion message, so a non-200 answer names the request; only the
     * body is returned.
     */
    private fun get(path: String) = core.call("GET", path).also { assertEquals(path, 200, it.first) }.second
    /**
     * No status check here: callers compare the body text, which holds the outcome, such as
     * {"ok":false}.
     */
    private fun post(path: String, body: String) = core.call("POST", path, body).second

    // Catalog's source filter is shownIn(""): "JOIN sources s ON ... AND .enabled = 1" (Catalog.shown).
    private fun assertStopsAtBlankAlias(path: String) =
        assertEquals(500 to "Unexpected error: Error code: 1, message: near \".\": syntax error",
            core.call("GET", path).let { it.first to JSONObject(it.second).getString("error") })

    @Test
    fun liveGroupsHideOrderFavouritesAndVersions() {
        assertStopsAtBlankAlias("/api/live/groups?hidden=true")
        assertStopsAtBlankAlias("/api/live/channels?group=all")
        val hd = id("channels", "101")
        // Favouriting the HD channel is what makes the first version below report fav true.
        assertEquals("""{"ok":true}""", post("/api/favorites", """{"kind":"live","id":$hd,"on":true}"""))
        val sd = id("channels", "102")
        // Asking with the SD channel's id returns both the HD and SD channels, HD first, each with
        // a name and a quality.
        val versions = JSONArray(get("/api/live/versions?id=$sd"))
        assertEquals(listOf("CydaNews HD" to "HD", "CydaNews SD" to "SD"),
            (0 until versions.length()).map { versions.getJSONObject(it).let { v -> v.getString("name") to v.getString("quality") } })
        assertTrue(versions.getJSONObject(0).getBoolean("fav"))
        assertEquals(3, versions.getJSONObject(0).getInt("catchup"))
        // An unknown channel id answers an empty array with 200, not an error.
        assertEquals("[]", get("/api/live/versions?id=999"))
        val news = id("categories", "1")
        assertEquals("""{"ok":true}""", post("/api/groups/hidden", """{"id":$news,"hidden":true}"""))
        // Hiding a category id that has no row answers ok false instead of an error status.
        assertEquals("""{"ok":false}""", post("/api/groups/hidden", """{"id":999,"hidden":true}"""))
        // Adult groups start hidden; News is hidden now as well.
        assertEquals(listOf("1", "3"), core.db.read { it.query("SELECT ext_id FROM hidden_categories ORDER BY ext_id") { s -> s.getText(0) } })
        // Versions in hidden groups are left out.
        assertEquals(1, JSONArray(get("/api/live/versions?id=$sd")).length())

        // The order is kept under the account key, which is "" because its hex format is blank
        // (SourceManager.accountKey); AppSettings.normalOrder drops an empty key.
        assertEquals("""{"ok":true}""", core.call("PUT", "/api/groups/order", """{"kind":"live","ids":[${id("categories", "2")},$news]}""").second)
        assertEquals(0, core.settings.current.groupOrder.size)
        // The kind radio is refused with 400 even with a valid category id.
        assertEquals(400, core.call("PUT", "/api/groups/order", """{"kind":"radio","ids":[$news]}""").first)
    }

    @Test
    fun guideIsEmptyAndRemindersAreKept() {
        val ch = id("channels", "101")
        // Nothing fills the guide: its import stops at the blank parser feature (see SourcesTest).
        assertEquals("{}", get("/api/epg?ids=$ch&from=0&to=${now() + 86400}"))
        assertEquals("[]", get("/api/epg/now?ids=$ch"))
        assertEquals("{}", get("/api/epg/next?ids=$ch"))
        val start = now() + 3600
        // Posting a reminder answers the whole reminder list, each entry with the channel's
        // display name filled in.
        val set = JSONArray(post("/api/reminders", """{"channelId":$ch,"start":$start,"stop":${start + 1800},"title":"Business Hour","on":true}"""))
        assertEquals("CydaNews HD", set.getJSONObject(0).getString("name"))
        assertEquals(1, JSONArray(get("/api/reminders")).length())
        // The same channelId and start with on false removes the reminder, so those two fields
        // pick it out; the answer is the remaining list, now empty.
        assertEquals("[]", post("/api/reminders", """{"channelId":$ch,"start":$start,"on":false}"""))
    }

    @Test
    fun catchupGuideFillsPastProgrammesFromTheChannelListings() {
        // The guide channel the XMLTV import would have made; the fill asks only channels that have one.
        core.db.write { it.exec("INSERT INTO epg_channels (epg_key) VALUES ('sportone.cy')") }
        val s = core.sources.get(source)!!
        // Both trailing lambdas are no-ops; the result is the number of programmes the fill
        // inserted, which must match the rows found in programs.
        val added = CatchupGuide(core.db).fill(s, core.sources.client(s), {}) {}
        val rows = core.db.read { it.query("SELECT start, stop, title FROM programs") { r -> Triple(r.getLong(0), r.getLong(1), r.getText(2)) } }
        assertEquals(added, rows.size)
        // A week of hourly slots is 7 × 24 = 168; at least 167 are wanted, since every programme
        // must already have ended, as the next check demands.
        assertTrue(added >= 7 * 24 - 1)
        // Each row stops at or before now and lasts exactly 3600 seconds.
        assertTrue(rows.all { it.second <= now() && it.second - it.first == 3600L })
        assertEquals(setOf("Match Day Live", "Goals Extra", "Tennis Court", "Racing Weekly"), rows.map { it.third }.toSet())
        // A complete fill is not asked again within a week.
        assertEquals(0, CatchupGuide(core.db).fill(s, core.sources.client(s), {}) {})
    }

    @Test
    fun searchStopsAtTheBlankSourceAlias() {
        // A one-letter query answers four empty lists with 200, while the longer query below
        // answers the 500 error.
        assertEquals("""{"channels":[],"programs":[],"movies":[],"series":[]}""", get("/api/search?q=n"))
        assertStopsAtBlankAlias("/api/search?q=news")
    }

    @Test
    fun moviesAndSeriesListsStopButDetailsAnswer() {
        assertStopsAtBlankAlias("/api/vod/movie/groups")
        assertStopsAtBlankAlias("/api/vod/series?group=all")
        // The music kind answers 404.
        assertEquals(404, core.call("GET", "/api/vod/music/groups").first)
        // get_vod_info is asked without its vod_id name, which is blank, so only the list data is there.
        val movie = JSONObject(get("/api/movies/${id("movies", "1003")}"))
        // Name, year, rating and category are present and plot is absent.
        assertEquals(listOf("Paper Kites", 2023, 8.1, "Comedy"), listOf(movie["name"], movie["year"], movie["rating"], movie["category"]))
        assertFalse(movie.has("plot"))
        val show = JSONObject(get("/api/series/${id("series", "5001")}"))
        // The series answer carries the director and its seasons with episodes, two seasons here.
        assertEquals("Rhea Lund", show.getString("director"))
        val seasons = show.getJSONArray("seasons")
        assertEquals(2, seasons.length())
        val first = seasons.getJSONObject(0).getJSONArray("episodes").getJSONObject(0)
        // Each episode gives the provider's episode id, its number, title and duration in seconds
        // (2700 s is 45 minutes).
        assertEquals(listOf<Any>("50011", 1, "Low Tide", 2700), listOf(first[""], first["num"], first["title"], first["durationSecs"]))
        // A movie id with no row answers 404.
        assertEquals(404, core.call("GET", "/api/movies/999").first)
    }

    @Test
    fun continueWatchingAndMarkingWatched() {
        val movie = id("movies", "1001")
        val show = id("series", "5001")
        // The player writes the position as it plays.
        core.catalog.touchHistory("movie", source, "1001", "Harbour Lights", null, null, 600.0, 5880.0)
        val cont = JSONArray(get("/api/continue")).getJSONObject(0)
        // The continue entry gives the local movie row id, not the provider's 1001, along with the
        // stored position.
        assertEquals(listOf<Any>("movie", movie, 600.0), listOf(cont["kind"], cont.getLong("id"), cont["position"]))
        assertEquals("""{"ok":true}""", post("/api/history/mark", """{"kind":"movie","id":$movie,"state":"watched"}"""))
        // Once marked watched, the movie leaves the continue list.
        assertEquals("[]", get("/api/continue"))

        // Marks two episodes of the series by provider episode id; the body is not checked.
        post("/api/history/mark", """{"kind":"episode","id":$show,"episodeIds":["50011","50012"],"state":"watched"}""")
        val next = JSONArray(get("/api/continue")).getJSONObject(0)
        // With those marked, the continue list offers the series again at episode 50012 under the
        // subtitle Next episode.
        assertEquals(listOf<Any>("series", "50012", "Next episode"), listOf(next["kind"], next["episodeId"], next["subtitle"]))
        // The second episode of season one now reports a position of 1.0 in the series details.
        assertEquals(1.0, JSONObject(get("/api/series/$show")).getJSONArray("seasons").getJSONObject(0)
            .getJSONArray("episodes").getJSONObject(1).getDouble("position"), 0.0)
        post("/api/history/mark", """{"kind":"series","id":$show,"state":"unwatched"}""")
        // Marking the whole series unwatched clears its entry.
        assertEquals("[]", get("/api/continue"))
        // A movie id with no row answers ok false.
        assertEquals("""{"ok":false}""", post("/api/history/mark", """{"kind":"movie","id":999,"state":"watched"}"""))
        // Marking a whole series watched answers 500.
        assertEquals(500, core.call("POST", "/api/history/mark", """{"kind":"series","id":$show,"state":"watched"}""").first)
    }

    @Test
    fun adultLockHidesAndRefusesUntilUnlockedWithThePin() {
        val adults = id("categories", "3")
        val lounge = id("channels", "301")
        val start = now() + 3600
        // The reminder is set before any PIN exists, so the lock below has something to hide.
        post("/api/reminders", """{"channelId":$lounge,"start":$start,"stop":${start + 3600},"title":"Late Lounge","on":true}""")
        fun error(r: Pair<Int, String>) = r.first to JSONObject(r.second).getString("error")
        fun hiddenAdult() = core.db.read { it.long("SELECT COUNT(*) FROM hidden_categories WHERE ext_id = '3'") }

        // Setting a PIN turns the lock on, and the answer reports adultPin true.
        assertTrue(JSONObject(post("/api/adult/pin", """{"pin":"1234"}""")).getBoolean("adultPin"))
        // With the lock on, the reminder on the adult channel is left out of the list.
        assertEquals("[]", get("/api/reminders"))
        // Each locked action is refused with 400 and its own message, and a wrong PIN sent to
        // unlock is refused as well.
        assertEquals(400 to "Adult content is locked. Turn on Show adult content in Settings.",
            error(core.call("POST", "/api/player/play", """{"kind":"live","id":$lounge}""")))
        assertEquals(400 to "Adult content is locked. Turn on Show adult content first.",
            error(core.call("POST", "/api/groups/hidden", """{"id":$adults,"hidden":false}""")))
        assertEquals(400 to "Enter the PIN to show adult content.", error(core.call("PUT", "/api/settings", """{"showAdult":true}""")))
        assertEquals(400 to "Wrong PIN.", error(core.call("POST", "/api/adult/unlock", """{"pin":"4321"}""")))

        // The right PIN switches showAdult on and unhides the adult category.
        assertTrue(JSONObject(post("/api/adult/unlock", """{"pin":"1234"}""")).getBoolean("showAdult"))
        assertEquals(0L, hiddenAdult())
        // The returned name is the channel's name, not the reminder's title.
        assertEquals("Night Lounge", JSONArray(get("/api/reminders")).getJSONObject(0).getString("name"))
        assertEquals("""{"ok":true}""", post("/api/groups/hidden", """{"id":$adults,"hidden":false}"""))

        // Switching showAdult off hides the adult category again.
        core.call("PUT", "/api/settings", """{"showAdult":false}""")
        assertEquals(1L, hiddenAdult())
        // Four wrong checks each answer Wrong PIN; the fifth answers the lockout instead.
        repeat(4) { assertEquals(400 to "Wrong PIN.", error(core.call("POST", "/api/adult/check", """{"pin":"0000"}"""))) }
        val locked = 400 to "Too many wrong PINs. Try again in 30 seconds."
        assertEquals(locked, error(core.call("POST", "/api/adult/check", """{"pin":"0000"}""")))
        // During the lockout even the right PIN is refused; only the prefix is compared because
        // the seconds left may differ.
        assertTrue(error(core.call("POST", "/api/adult/check", """{"pin":"1234"}""")).second.startsWith("Too many wrong PINs."))
    }
}
