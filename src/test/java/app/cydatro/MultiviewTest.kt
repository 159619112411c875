/*
 * Runs up to four channels at once through the /api/multiview endpoints. It checks tile statuses,
 * the multiview events on the hub, focus and volume, tile layout, pause, reconnects, the adult
 * lock and how multiview ends. A shadow AVC decoder registered in init passes each frame through
 * and can be held by a latch to freeze the picture. Each test adds the local provider's account,
 * waits for its nine channels, sets channels by row id and polls the state until the tiles reach
 * the wanted statuses. Players are read from MultiviewService's private tiles by reflection, and
 * open streams are counted from the provider's own account info.
 */
package app.cydatro

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import app.cydatro.stubs.ProviderStub
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class MultiviewTest {
    /** While set, the picture decoder holds each frame: the picture freezes while the stream keeps coming. */
    @Volatile private var frozen: CountDownLatch? = null

    /**
     * Kotlin runs initializers in declaration order, so the codec is in place before the activity
     * and its players are built below.
     */
    init {
        // A pass-through picture decoder only (not fakeDecoders()): with no sound renderer the position
        // follows the looper's clock, so the tiles stay ready instead of running their sound dry.
        MediaCodecUtil.clearDecoderInfoCache()
        // Capabilities for one AVC decoder with flexible YUV 4:2:0 output at baseline profile,
        // level 6.2.
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/avc") })
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileBaseline; level = CodecProfileLevel.AVCLevel62 }))
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc").setCapabilities(caps.build()).build())
        ShadowMediaCodec.addDecoder("test.avc", ShadowMediaCodec.CodecConfig(150_000, 150_000) { input, output ->
            frozen?.await(20, TimeUnit.SECONDS)
            output.put(input)
        })
    }

    /**
     * A var, so the test can start a fresh stub on the same port after stopping this one.
     */
    private var provider = ProviderStub(0).apply { start() }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val core = (activity.application as CydaTroApp).core
    /**
     * Subscribed at construction, so every later hub event queues up for multiviewEvents.
     */
    private val events = core.hub.subscribe()

    @After fun stop() {
        // Releases a decoder blocked on frozen before the players stop.
        frozen?.countDown()
        core.multiview.stop()
        provider.stop()
    }

    /**
     * Adds the provider's Xtream account through the API and gives the channel ids by the provider's
     * stream id, read from the database: the channel lists fail on the blank alias of Catalog.kt:68.
     */
    private fun channels(): Map<String, Long> {
        val body = JSONObject().put("kind", "xtream").put("url", "http://127.0.0.1:${provider.listeningPort}")
            .put("username", "demo").put("password", "demo123")
        assertEquals(200, core.call("POST", "/api/sources", body.toString()).first)
        val ids = { core.db.read { c -> c.query("SELECT ext_id, id FROM channels", emptyArray()) { it.getText(0) to it.getLong(1) } }.toMap() }
        // Waits up to 60 s for the nine channels the provider lists.
        waitFor(60, "the channels") { ids().size == 9 }
        return ids()
    }

    /**
     * Empty slots are sent as 0; the answer is the state JSON after the set.
     */
    private fun set(vararg ids: Long?, focus: Int = 0) = JSONObject(core.call("POST", "/api/multiview/set",
        JSONObject().put("channels", JSONArray(ids.map { it ?: 0 })).put("focus", focus).toString()).second)

    private fun state() = JSONObject(core.call("GET", "/api/multiview/state").second)

    private fun status(state: JSONObject) = state.getJSONArray("tiles").let { t -> List(t.length()) { t.getJSONObject(it).getString("status") } }

    private fun waitForStatus(vararg wanted: String?) = waitFor(60, "tiles ${wanted.toList()}") {
        // Only positions given with a non-null value are compared; the others may hold anything.
        status(state()).withIndex().all { (i, s) -> wanted.getOrNull(i)?.let { it == s } ?: true }
    }

    /** MainActivity's layers: video, multiview tiles, subtitles, page. */
    private fun layer(i: Int) = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(i)

    @Suppress("UNCHECKED_CAST")
    private fun players(): List<ExoPlayer?> =
        (MultiviewService::class.java.getDeclaredField("tiles").apply { isAccessible = true }.get(core.multiview)
            as List<MultiviewService.Tile>).map { it.exo }

    /** Streams the provider is sending to the account now. */
    private fun connections(): Int = JSONObject(URL("http://127.0.0.1:${provider.listeningPort}/player_api.php?username=demo&password=demo123")
        .readText()).getJSONObject("user_info").getString("active_cons").toInt()

    /**
     * Polls until the queue is empty, so each call consumes the events seen so far; frames other
     * than multiview are dropped, and the rest are parsed from their data line.
     */
    private fun multiviewEvents() = generateSequence { events.poll() }.filter { it.startsWith("event: multiview\n") }
        .map { JSONObject(it.substringAfter("data: ").trim()) }.toList()

    @Test fun twoThenFourChannelsPlayAndAreControlledUntilPlayOrBackStopsThem() {
        val ch = channels()
        // The set answers at once, with both tiles loading.
        assertEquals(listOf("loading", "loading"), status(set(ch["101"], ch["102"])))
        waitForStatus("playing", "playing")
        assertTrue(multiviewEvents().any { status(it) == listOf("playing", "playing") })

        // Four slots, the third empty: the first two keep playing, the fourth loads.
        val four = set(ch["101"], ch["102"], null, ch["201"])
        assertEquals(listOf("playing", "playing", "idle", "loading"), status(four))
        waitForStatus("playing", "playing", "idle", "playing")
        // Three streams, because the empty slot opens none.
        assertEquals(3, connections())

        // The sound goes with the focus.
        assertEquals(3, JSONObject(core.call("POST", "/api/multiview/focus", """{"index":3}""").second).getInt("focus"))
        // filterNotNull drops the empty slot's null player, leaving three volumes, with only the
        // focused fourth tile at full volume.
        assertEquals(listOf(0f, 0f, 1f), players().filterNotNull().map { it.volume })

        // A 2×2 grid of 1920×1080: each tile sits in its quarter of the container.
        core.call("POST", "/api/multiview/viewports",
            """{"rects":[[0,0,960,540],[960,0,960,540],[0,540,960,540],[960,540,960,540]],"vw":1920,"vh":1080}""")
        idleMain(50)
        val container = layer(1) as FrameLayout
        // For each visible surface, whether its centre lies right of and below the middle of the
        // container.
        val quarters = (0 until container.childCount).map { container.getChildAt(it) as SurfaceView }
            .filter { it.visibility == View.VISIBLE }.map { v ->
                val p = v.layoutParams as FrameLayout.LayoutParams
                (p.leftMargin + p.width / 2 > container.width / 2) to (p.topMargin + p.height / 2 > container.height / 2)
            }.toSet()
        // The empty third slot's surface is hidden, leaving top-left, top-right and bottom-right.
        assertEquals(setOf(false to false, true to false, true to true), quarters)

        // Pause and resume.
        val paused = JSONObject(core.call("POST", "/api/multiview/pause", """{"value":true}""").second)
        assertTrue(paused.getBoolean("paused"))
        waitForStatus("paused", "paused", "idle", "paused")
        core.call("POST", "/api/multiview/pause", """{"value":false}""")
        waitForStatus("playing", "playing", "idle", "playing")

        // The provider goes away: the tiles give up after their reconnects, and retry brings one back.
        val port = provider.listeningPort
        provider.stop()
        // Each poll runs 500 ms of the main looper so reconnect timers advance, for up to 120 s.
        waitFor(120, "the tiles to fail") { idleMain(500); status(state()) == listOf("error", "error", "idle", "error") }
        provider = ProviderStub(port).apply { start() }
        // Only tile 3 is retried; the others stay in error.
        assertEquals("loading", status(JSONObject(core.call("POST", "/api/multiview/retry", """{"index":3}""").second))[3])
        waitForStatus("error", "error", "idle", "playing")

        // The adult lock applies to each tile.
        core.call("POST", "/api/adult/pin", """{"pin":"1234"}""")
        // With a PIN set the lock is on, so the adult channel's tile fails at once with the lock
        // message.
        val locked = set(ch["101"], ch["301"]).getJSONArray("tiles").getJSONObject(1)
        assertEquals("error", locked.getString("status"))
        assertEquals("Adult content is locked. Turn on Show adult content in Settings.", locked.getString("error"))

        // Playing one channel ends multiview, and so does BACK when the page leaves it to the app.
        core.call("POST", "/api/player/play", JSONObject().put("kind", "live").put("id", ch["102"]).toString())
        waitFor(10, "multiview to stop") { !state().getBoolean("active") }
        set(ch["101"], ch["102"])
        // The page answers false, so BACK falls to the app, which stops multiview.
        activity.onBackPressed()
        shadowOf(layer(3) as WebView).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        idleMain(50)
        assertFalse(state().getBoolean("active"))
        // The last multiview event reports it as inactive.
        assertEquals(listOf(false), multiviewEvents().takeLast(1).map { it.getBoolean("active") })
    }

    @Test fun moreThanTwoChannelsMakeFourSmallerTilesAndAtMostFourAreShown() {
        val ch = channels()
        // A single channel still gives two slots, the second idle.
        assertEquals(listOf("loading", "idle"), status(set(ch["101"])))
        waitForStatus("playing")
        // With at most two tiles, each player may take video up to 1920 wide.
        assertEquals(1920, players()[0]!!.trackSelectionParameters.maxVideoWidth)
        // Five channels: the first four are shown.
        assertEquals(listOf("loading", "loading", "loading", "loading"), status(set(ch["102"], ch["103"], ch["104"], ch["201"], ch["202"])))
        waitFor(30, "the first tile") { players()[0]?.playbackState == Player.STATE_READY }
        // With four tiles, the width cap falls to 1280.
        assertEquals(1280, players()[0]!!.trackSelectionParameters.maxVideoWidth)
        // Back to two: the last two tiles are cleared.
        set(ch["102"], ch["103"])
        // Back to two channels: the last two slots are cleared.
        assertEquals(listOf(null, null), players().drop(2))
    }

    @Test fun focusIsKeptWithinTheTilesShownAndOnlyTheFocusedTileIsHeard() {
        val ch = channels()
        core.settings.update(JSONObject().put("volume", 60))
        // Focus 3 is clamped to the last of the two tiles.
        assertEquals(1, set(ch["101"], ch["102"], focus = 3).getInt("focus"))
        waitForStatus("playing", "playing")
        // The focused tile plays at the 60 setting as 0.6, and the other is muted.
        assertEquals(listOf(0f, 0.6f), players().take(2).map { it!!.volume })
        // −2 is clamped to the first tile, and the sound moves with it.
        assertEquals(0, JSONObject(core.call("POST", "/api/multiview/focus", """{"index":-2}""").second).getInt("focus"))
        assertEquals(listOf(0.6f, 0f), players().take(2).map { it!!.volume })
    }

    @Test fun aRepeatedSetKeepsTheTilesWhoseChannelDidNotChangePlaying() {
        val ch = channels()
        set(ch["101"], ch["102"])
        waitForStatus("playing", "playing")
        val kept = players()[0]
        // The unchanged first slot stays playing while only the second one loads.
        assertEquals(listOf("playing", "loading"), status(set(ch["101"], ch["104"])))
        // The kept slot holds the very same player instance.
        assertSame(kept, players()[0])
        assertNotEquals(Player.STATE_IDLE, kept!!.playbackState)
        waitForStatus("playing", "playing")
        // Two streams: the replaced channel's stream has closed.
        assertEquals(2, connections())
    }

    @Test fun aFrozenPictureReconnectsTheTile() {
        val ch = channels()
        set(ch["101"], ch["102"])
        waitForStatus("playing", "playing")
        // Lets frames pass for 1.5 s, so the picture has been seen moving.
        idleMain(1500) // the picture has been seen moving
        // From here each decoded frame waits, so the picture stops while data keeps arriving.
        frozen = CountDownLatch(1)
        // Waits up to 30 s for an event whose tile message shows the first of five reconnect
        // tries.
        waitFor(30, "a reconnect") { multiviewEvents().any { s -> s.getJSONArray("tiles").let { t ->
            (0 until t.length()).any { t.getJSONObject(it).optString("message") == "Reconnecting… (1/5)" } } } }
        // Releases the held frame and lets later frames pass, so the tile can play again.
        frozen!!.countDown()
        frozen = null
        waitForStatus("playing", "playing")
    }
}
