/*
 * Runs casting end to end against a provider stub and a cast receiver stub, announced to service
 * discovery as "Living Room TV", with the main activity built so that Core and its HTTP API are
 * live. castChannel walks the whole path through the API: it adds an xtream source, waits for the
 * channel import, scans, connects and plays. The tests then poll /api/cast and /api/player/state
 * to check playback and control through the relay, a provider failure, a lost receiver, and a
 * disconnect that doesn't resume here.
 */
package app.cydatro

import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import app.cydatro.stubs.CastReceiverStub
import app.cydatro.stubs.ProviderStub
import app.cydatro.stubs.announceCastReceiver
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CastManagerTest {
    private val provider = ProviderStub(0)
    private val receiver = CastReceiverStub(0)
    private lateinit var core: Core
    private lateinit var surface: View

    @Before
    fun setUp() {
        provider.start(); receiver.start()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature("android.hardware.touchscreen", true)
        announceCastReceiver(app, receiver.listeningPort, "Living Room TV")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        core = (activity.application as CydaTroApp).core
        // The first SurfaceView found depth-first under the decor view. Its visibility shows
        // whether playback here is hidden for casting, and setup fails if there is none.
        surface = find(activity.window.decorView)!!
    }

    @After
    fun tearDown() {
        receiver.stop(); provider.stop()
    }

    private fun find(v: View): SurfaceView? = v as? SurfaceView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private fun cast() = JSONObject(core.call("GET", "/api/cast").second)
    private fun player() = JSONObject(core.call("GET", "/api/player/state").second)

    /**
     * Adds the provider's account, finds the receiver, connects to it and plays the channel
     * [ext] there; with [dropped] set, the provider has since dropped the channel.
     */
    private fun castChannel(ext: String, dropped: Boolean = false) {
        core.call("POST", "/api/sources", JSONObject().put("kind", "xtream").put("url", "http://127.0.0.1:${provider.listeningPort}")
            .put("username", "demo").put("password", "demo123").toString())
        // A lambda, so each poll re-reads the database. It gives null until the import has written
        // the channel with this ext_id.
        val id = { core.db.read { long("SELECT id FROM channels WHERE ext_id = ?1", ext) } }
        waitFor(30, "the channels") { id() != null }
        val channel = id()!!
        // The row stays in the app under a new ext_id. relayFailureIsToldInASentence then expects
        // the provider's HTTP 404, turned into a sentence.
        if (dropped) core.db.write { exec("UPDATE channels SET ext_id = ?1 WHERE id = ?2", "999", channel) }
        core.call("POST", "/api/cast/scan", """{"on":true}""")
        // Discovery and resolving run asynchronously, and a receiver is listed only once it has
        // been resolved with a host.
        waitFor(10, "the receiver") { cast().getJSONArray("devices").length() > 0 }
        val device = cast().getJSONArray("devices").getJSONObject(0)
        assertEquals("Living Room TV", device.getString("name"))
        core.call("POST", "/api/cast/connect", JSONObject().put("id", device.getString("id")).toString())
        // The video surface here is hidden while casting.
        waitFor(10, "the connection") { cast().getBoolean("connected") && surface.visibility == View.INVISIBLE }
        core.call("POST", "/api/player/play", JSONObject().put("kind", "live").put("id", channel).toString())
    }

    private fun playing() = waitFor(40, "playback on the receiver") {
        // Requiring a position past one second means the receiver has actually advanced, not just
        // reported playing.
        player().let { it.optString("status") == "playing" && it.optDouble("position") > 1 }
    }

    @Test
    fun castsChannelThroughTheRelayAndControlsIt() {
        castChannel("104")
        playing()
        // The receiver fetched the relay's HLS of the channel.
        val media = player().getJSONObject("cast").getString("status")
        assertTrue(media, media.matches(Regex("Casting http://127\\.0\\.0\\.1:\\d+/\\w+/live\\.m3u8")))
        core.call("POST", "/api/player/pause", """{"value":true}""")
        waitFor(10, "pause") { player().optString("status") == "paused" }
        core.call("POST", "/api/player/volume", """{"value":40}""")
        // The player shows the receiver's 0..1 level times 100, rounded. A value of 40 is set as
        // 0.4f and read back as 40.0.
        waitFor(10, "volume") { player().optDouble("volume") == 40.0 }
    }

    @Test
    fun relayFailureIsToldInASentence() {
        castChannel("104", dropped = true)
        waitFor(20, "the failure") { player().optString("status") == "error" }
        assertEquals("The provider says this stream does not exist (HTTP 404).", player().getString("error"))
    }

    @Test
    fun lostReceiverEndsTheSession() {
        castChannel("104")
        playing()
        // With the stub gone, the next status read throws. The session then ends with the device's
        // name in the message, taken before the device is cleared.
        receiver.stop()
        waitFor(10, "the session to end") { !cast().getBoolean("connected") }
        assertEquals("Lost the connection to Living Room TV.", cast().getString("error"))
        waitFor(10, "the player to stop") { player().optString("status") == "idle" }
        assertEquals(View.VISIBLE, surface.visibility)
    }

    @Test
    fun disconnectWithoutResumeStopsHereToo() {
        castChannel("104")
        playing()
        val media = player().getJSONObject("cast").getString("status").removePrefix("Casting ")
        core.call("POST", "/api/cast/disconnect", """{"resumeHere":false}""")
        waitFor(10, "the session to end") { !cast().getBoolean("connected") }
        waitFor(10, "the player to stop") { player().optString("status") == "idle" }
        // A disconnect ends the session with no reason, and the state JSON omits a null error, so
        // the key is absent.
        assertFalse(cast().has("error"))
        assertEquals(View.VISIBLE, surface.visibility)
        // The relay is shut down with the session.
        val answer = runCatching { (URL(media).openConnection() as HttpURLConnection).responseCode }
        // The relay is shut down with the session, so nothing listens on its port and the
        // connection is refused.
        assertTrue(answer.exceptionOrNull() is ConnectException)
    }
}
