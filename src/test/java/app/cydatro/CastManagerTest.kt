package app.cydatro

import android.os.Looper
import app.cydatro.stubs.CastReceiverStub
import app.cydatro.stubs.ProviderStub
import app.cydatro.stubs.announceCastReceiver
import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CastManagerTest {
    private val app = RuntimeEnvironment.getApplication() as CydaTroApp
    private val core get() = app.core
    private val receiver = CastReceiverStub()
    private val provider = ProviderStub()
    private val base = "http://127.0.0.1:${ProviderStub.PORT}"

    // A playlist of a running stream, an HLS one and one the provider doesn't have.
    private val playlist = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response = newFixedLengthResponse(Response.Status.OK, "audio/x-mpegurl",
            "#EXTM3U\n#EXTINF:-1,Weather\n$base/stream/104.ts\n#EXTINF:-1,World\n$base/stream/103/index.m3u8\n" +
                "#EXTINF:-1,Gone\n$base/stream/999.ts\n")
    }
    private val active = ArrayList<Boolean>()

    @Before
    fun setUp() {
        receiver.start(); provider.start(); playlist.start()
        core.start()
        announceCastReceiver(app, CastReceiverStub.PORT, "Living Room TV")
    }

    @After
    fun tearDown() {
        receiver.stop(); provider.stop(); playlist.stop()
    }

    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 40_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(100)
        }
    }

    private fun cast() = JSONObject(core.cast.getStateJson())
    private fun player() = JSONObject(core.player.snapshotJson())

    /** Finds the receiver, connects to it and plays the playlist entry [url] there. */
    private fun castChannel(url: String) {
        core.sources.add(JSONObject().put("kind", "").put("url", "http://127.0.0.1:${playlist.listeningPort}/list.m3u"))
        waitFor("the playlist") { core.db.read { long("SELECT id FROM channels WHERE url = ?1", url) } != null }
        val id = core.db.read { long("SELECT id FROM channels WHERE url = ?1", url) }!!
        core.cast.onActive = { active += it }
        core.cast.init()
        core.cast.scan(true)
        waitFor("the receiver") { cast().getJSONArray("devices").length() > 0 }
        val device = cast().getJSONArray("devices").getJSONObject(0)
        assertEquals("Living Room TV", device.getString("name"))
        core.cast.connect(device.getString("id"))
        waitFor("the connection") { core.cast.connected }
        core.player.play(JSONObject().put("kind", "live").put("id", id))
    }

    private fun playing() = waitFor("playback on the receiver") {
        player().optString("status") == "playing" && player().optDouble("position") > 1
    }

    @Test
    fun castsChannelThroughRelayAndControlsIt() {
        castChannel("$base/stream/104.ts")
        playing()
        // The receiver plays the relay's HLS of the channel.
        assertTrue(player().getJSONObject("cast").getString("status").matches(Regex("Casting http://127\\.0\\.0\\.1:\\d+/\\w+/live\\.m3u8")))
        core.player.pause(true)
        waitFor("pause") { player().optBoolean("paused") && player().optString("status") == "paused" }
        core.player.setVolume(40.0, null, null)
        waitFor("volume") { player().optDouble("volume") == 40.0 }
        assertEquals(listOf(true), active)
    }

    @Test
    fun relayFailureIsToldInASentence() {
        castChannel("$base/stream/999.ts")
        waitFor("the failure") { player().optString("status") == "error" }
        assertEquals("The provider says this stream does not exist (HTTP 404).", player().getString("error"))
    }

    @Test
    fun lostReceiverEndsTheSession() {
        castChannel("$base/stream/103/index.m3u8")
        playing()
        receiver.stop()
        waitFor("the session to end") { !cast().getBoolean("connected") }
        assertEquals("Lost the connection to Living Room TV.", cast().getString("error"))
        waitFor("the player to stop") { player().optString("status") == "idle" }
        assertEquals(listOf(true, false), active)
    }

    @Test
    fun disconnectWithoutResumeStopsEverything() {
        castChannel("$base/stream/103/index.m3u8")
        playing()
        val media = player().getJSONObject("cast").getString("status").removePrefix("Casting ")
        core.cast.disconnect(false)
        waitFor("the session to end") { !core.cast.connected }
        waitFor("the player to stop") { player().optString("status") == "idle" }
        assertFalse(cast().has("error"))
        assertEquals(listOf(true, false), active)
        // The relay is shut down with the session.
        val refused = runCatching { (URL(media).openConnection() as HttpURLConnection).responseCode }
        assertTrue(refused.exceptionOrNull() is ConnectException)
    }
}
