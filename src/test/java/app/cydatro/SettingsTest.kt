/*
 * Runs the settings API and the event stream through core.call and a real HTTP connection. A PUT
 * with out-of-range and unknown values must come back normalised and match what a new
 * SettingsStore reads from the database. The event stream must first send the current state, then
 * a settings event for each change.
 */
package app.cydatro

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 13 (settings) and the event stream, through the API. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val core = (Robolectric.buildActivity(MainActivity::class.java).setup().get().application as CydaTroApp).core

    @Test
    fun settingsAreReadAndChangedNormalised() {
        // epgPastDays starts at 2.
        assertEquals(2, JSONObject(core.call("GET", "/api/settings").second).getInt("epgPastDays"))
        val patch = """{"epgPastDays":99,"epgFutureDays":0,"volume":200,"startScreen":"nowhere","translateTo":"EN",""" +
            """"pinnedGroups":[" 5","5",""],"liveGroup":"","adultPin":true,"bogus":1}"""
        val s = JSONObject(core.call("PUT", "/api/settings", patch).second)
        // Out-of-range numbers are clamped: 99 to 14, 0 to 1, and 200 to 150. An unknown start
        // screen falls back to guide, and pinned groups are trimmed, de-duplicated and cleared of
        // blanks.
        assertEquals(listOf<Any>(14, 1, 150.0, "guide", "es", "[\"5\"]", "all", false),
            listOf(s["epgPastDays"], s["epgFutureDays"], s.getDouble("volume"), s["startScreen"], s["translateTo"],
                s["pinnedGroups"].toString(), s["liveGroup"], s["adultPin"]))
        assertFalse(s.has("bogus"))
        // A new SettingsStore on the same database reads the same values, so the change was saved.
        assertEquals(core.settings.current, SettingsStore(core.db, true).current)
    }

    @Test
    fun eventsGiveTheStateThenEachChange() {
        // A wrong token is refused with 401 before any stream opens.
        assertEquals(401, core.call("GET", "/api/events?token=wrong", token = null).first)
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            val c = URL("http://127.0.0.1:${core.server.listeningPort}/api/events?token=${core.server.token}").openConnection() as HttpURLConnection
            c.inputStream.bufferedReader().forEachLine { lines.put(it) }
        }
        val seen = ArrayList<String>()
        // until keeps every line read so far in seen, so a line that arrived early is still found.
        fun until(line: String) = waitFor(10, line) { generateSequence { lines.poll() }.forEach { seen += it }; line in seen }
        until("event: player")
        until("event: refresh")
        core.call("PUT", "/api/settings", """{"volume":40}""")
        until("event: settings")
        // The data line right after the event line carries the new settings.
        assertEquals(40.0, JSONObject(seen[seen.indexOf("event: settings") + 1].removePrefix("data: ")).getDouble("volume"), 0.0)
    }
}
