package app.cydatro

import android.content.pm.ActivityInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.text.Cue
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.SubtitleView
import app.cydatro.stubs.ProviderStub
import app.cydatro.stubs.TranslateStub
import fi.iki.elonen.NanoHTTPD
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
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.nio.ByteBuffer

/**
 * Robolectric has no decoders: these stand in for H.264 and AAC so the renderers run and the audio
 * clock moves the position. The audio one gives silence, 1024 samples a frame. Decoders looked up
 * before (by earlier tests in this sandbox) are forgotten first.
 */
fun fakeDecoders() {
    // Clears the media library's cached decoder lookups so the codecs added below are the ones
    // found.
    MediaCodecUtil.clearDecoderInfoCache()
    for ((name, mime) in listOf("c2.android.avc.decoder" to "video/avc", "c2.android.aac.decoder" to "audio/mp4a-latm")) {
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }).setIsEncoder(false)
        // Only the video decoder gets color formats and profile levels; the audio one keeps the
        // bare capabilities.
        if (mime == "video/avc") caps.setColorFormats(intArrayOf(0x7f420888))
            .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = 1; level = 0x10000 }))
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build())
        // The two numbers are the input and output buffer sizes of the fake codec.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(150_000, 150_000, object : ShadowMediaCodec.CodecConfig.Codec {
            // Bytes of PCM per output buffer: 2048 bytes is 1024 mono 16-bit samples, and
            // onConfigured scales it by the channel count, so stereo gives 4096.
            var pcm = 2048
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) pcm = 2048 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            }
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                // Video passes its input straight through. Audio marks the whole input read and
                // writes a buffer of zeros, which is silence.
                if (mime == "video/avc") output.put(input) else { input.position(input.limit()); output.put(ByteArray(pcm)) }
            }
        }))
    }
}

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Both stubs are built with 0 and their actual ports are read from listeningPort once started.
     */
    private val provider = ProviderStub(0)
    private val translate = TranslateStub(0)
    private lateinit var activity: MainActivity
    private lateinit var core: Core

    @Before
    fun setUp() {
        provider.start(); translate.start()
        fakeDecoders()
        System.setProperty("cydatro.translateUrl", "http://127.0.0.1:${translate.listeningPort}/language/translate/v2")
        // A phone, where player mode turns the screen.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature("android.hardware.touchscreen", true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        core = (activity.application as CydaTroApp).core
        // core.call returns the status code first and the body second; the body is the assertion
        // message.
        val add = core.call("POST", "/api/sources", JSONObject().put("kind", "xtream")
            .put("url", "http://127.0.0.1:${provider.listeningPort}").put("username", "demo").put("password", "demo123").toString())
        assertEquals(add.second, 200, add.first)
        // The import runs in the background, so this polls up to 30 s for one series and one
        // channel from the stub.
        waitFor(30, "the catalog") { id("series", "5001") != null && id("channels", "104") != null }
    }

    @After
    fun tearDown() {
        provider.stop(); translate.stop()
        System.clearProperty("cydatro.translateUrl")
    }

    /**
     * Maps a provider's id to the local row id, or null while that row is not yet stored.
     */
    private fun id(table: String, ext: String) = core.db.read { long("SELECT id FROM $table WHERE ext_id = ?1", ext) }

    private fun state() = JSONObject(core.call("GET", "/api/player/state").second)

    /**
     * Fails the test with the response body unless the status is 200, and returns the body.
     */
    private fun post(path: String, body: String = "{}"): String =
        core.call("POST", "/api/$path", body).also { assertEquals(it.second, 200, it.first) }.second

    /** Plays [req] and waits until the stream was fetched, parsed and has played a second. */
    private fun play(req: JSONObject): JSONObject {
        post("player/play", req.toString())
        var s = JSONObject()
        // The item kind is checked as well, because until the new stream starts the state still
        // shows the previous one.
        waitFor(30, "$req to play") {
            s = state()
            s.optJSONObject("item")?.optString("kind") == req.getString("kind") &&
                s.getString("status") == "playing" && s.getDouble("position") > 1
        }
        return s
    }

    /**
     * Depth-first sequence of a view and every view beneath it.
     */
    private fun views(v: View): Sequence<View> =
        sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    @Test
    fun playsEachKindAndTakesTheControls() {
        val live = play(JSONObject().put("kind", "live").put("id", id("channels", "104")))
        assertEquals("aac", live.getJSONArray("audio").getJSONObject(0).getString("codec"))
        assertEquals("CC1", live.getJSONArray("subs").getJSONObject(0).getString("title"))
        assertEquals("h264", live.getString("videoCodec"))

        post("player/pause", """{"value":true}""")
        waitFor(5, "pause") { state().getString("status") == "paused" }
        post("player/pause")
        // A live stream may rebuffer as it resumes, which takes a while on a slow machine.
        waitFor(30, "toggle") { state().getString("status") == "playing" }
        post("player/volume", """{"value":40}""")
        post("player/volume", """{"mute":true}""")
        post("player/track", """{"type":"sub","id":201}""")
        waitFor(5, "the caption track") { state().getJSONArray("subs").getJSONObject(0).getBoolean("selected") }
        // The delay is stored rounded to three decimals: 0.12345 becomes 0.123.
        assertEquals(0.123, JSONObject(post("player/audio-delay", """{"value":0.12345}""")).getDouble("audioDelay"), 0.0)
        assertEquals("4:3", JSONObject(post("player/aspect", """{"mode":"4:3"}""")).getString("aspect"))
        // A request without a mode takes the aspect from 4:3 to fill.
        assertEquals("fill", JSONObject(post("player/aspect")).getString("aspect"))
        // The page's video box is 160×90 at the top left of a 320×470 page.
        post("player/viewport", """{"x":0,"y":0,"w":160,"h":90,"vw":320,"vh":470}""")
        post("window/mode", """{"mode":"player"}""")
        // Runs the main looper so the layout and orientation changes posted by the host take
        // effect before they are read.
        idleMain(600)
        state().let {
            assertEquals(40.0, it.getDouble("volume"), 0.0)
            assertTrue(it.getBoolean("muted"))
            assertEquals(0.123, it.getDouble("audioDelay"), 0.0)
            assertEquals("fill", it.getString("aspect"))
        }
        // The host placed the video in the page's box and turned to landscape.
        val video = views(activity.window.decorView).first { it is SurfaceView }.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(160, 90, 0, 0), listOf(video.width, video.height, video.leftMargin, video.topMargin))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)

        // Rounds down to a multiple of 1800 s and goes back an hour: with now() at 6100, start is
        // 1800 and end is 3600.
        val start = now() / 1800 * 1800 - 3600
        play(JSONObject().put("kind", "catchup").put("id", id("channels", "101")).put("start", start).put("end", start + 1800))

        // The stereo setting rebuilds the player on its downmixing sink.
        core.call("PUT", "/api/settings", """{"audioChannels":"stereo"}""")
        val movie = play(JSONObject().put("kind", "movie").put("id", id("movies", "1001")))
        assertTrue(movie.getBoolean("seekable") && movie.getDouble("duration") > 5)
        post("player/pause", """{"value":true}""")
        // Seeking while paused, so the position should settle on the target instead of moving on.
        post("player/seek", """{"seconds":4.5,"mode":"absolute"}""")
        waitFor(10, "the seek") { Math.abs(state().getDouble("position") - 4.5) < 0.05 }

        val episode = play(JSONObject().put("kind", "episode").put("id", id("series", "5001")).put("episodeId", "50012"))
        assertEquals("Lighthouse", episode.getJSONObject("item").getString("title"))

        post("player/stop")
        // Stop must both go idle and drop the item from the state.
        waitFor(5, "stop") { state().let { it.getString("status") == "idle" && !it.has("item") } }
    }

    @Test
    fun liveStreamReconnectsWhenTheProviderIsBack() {
        play(JSONObject().put("kind", "live").put("id", id("channels", "104")))
        val port = provider.listeningPort
        // With the provider gone, the live stream must fall into its reconnect loop.
        provider.stop()
        waitFor(60, "a reconnect") { state().optString("message").startsWith("Reconnecting") }
        // On live a 404 can pass, so it is tried again.
        val gone = Refusing(port, NanoHTTPD.Response.Status.NOT_FOUND).apply { start() }
        try {
            waitFor(60, "a 404") { gone.hits > 0 }
            val before = state().optString("message")
            waitFor(60, "a reconnect after the 404") { state().optString("message").let { it.startsWith("Reconnecting") && it != before } }
        } finally { gone.stop() }
        // A new provider on the old port: the stream returns to playing and the reconnect message
        // is cleared.
        val back = ProviderStub(port).apply { start() }
        try {
            waitFor(60, "the stream back") { state().let { it.getString("status") == "playing" && !it.has("message") } }
        } finally { back.stop() }
    }

    @Test
    fun aFilmResumedPast20sThatKeepsFailingGivesUp() {
        val port = provider.listeningPort
        provider.stop()
        // Every request fails with a server error, so playing the film resumed at 30 s must end in
        // the error status within 90 s.
        val failing = Refusing(port, NanoHTTPD.Response.Status.INTERNAL_ERROR).apply { start() }
        try {
            post("player/play", JSONObject().put("kind", "movie").put("id", id("movies", "1003")).put("position", 30).toString())
            waitFor(90, "the last reconnect") { state().getString("status") == "error" }
        } finally { failing.stop() }
    }

    /** Answers every request on [port] with [status]. */
    private class Refusing(port: Int, val status: NanoHTTPD.Response.Status) : NanoHTTPD("127.0.0.1", port) {
        /**
         * Volatile because the server threads increment it while the test thread reads it.
         */
        @Volatile var hits = 0
        override fun serve(session: IHTTPSession): Response { hits++; return newFixedLengthResponse(status, MIME_PLAINTEXT, "") }
    }

    @Test
    fun translatedCaptionsReachTheSubtitleViewAndAWrongKeyIsReported() {
        val view = views(activity.window.decorView).first { it is SubtitleView }
        // The subtitle view's cues field is private, so it is read by reflection to see the text
        // actually handed to the view.
        val cues = SubtitleView::class.java.getDeclaredField("cues").apply { isAccessible = true }
        fun shown() = (cues.get(view) as List<*>).map { (it as Cue).text.toString() }
        // Saves the translation settings, restarts the film from 0, waits until it lists a
        // subtitle track and selects the first one.
        fun watch(to: String, key: String) {
            core.call("PUT", "/api/settings", JSONObject().put("translateSubs", true).put("translateTo", to).put("translateKey", key).toString())
            post("player/play", JSONObject().put("kind", "movie").put("id", id("movies", "1003")).put("position", 0).toString())
            waitFor(30, "the subtitle track") { state().let { it.optJSONObject("item") != null && it.getJSONArray("subs").length() > 0 } }
            post("player/track", JSONObject().put("type", "sub").put("id", state().getJSONArray("subs").getJSONObject(0).getLong("id")).toString())
        }

        watch("de", TranslateStub.KEY)
        // The stub prefixes each translation with its target language in brackets, and the
        // attribution line is shown among the cues.
        waitFor(30, "a translated cue") { shown().any { it.startsWith("[de] ") } }
        assertTrue(shown().contains("Powered by Google Translate"))
        assertFalse(state().has("translateError"))

        watch("fr", "wrong")
        waitFor(30, "the refusal") { state().has("translateError") }
        // A rejected key is reported in the state with the translation service's own message.
        assertEquals("API key not valid. Please pass a valid API key.", state().getString("translateError"))
        // Refused: the captions stay as they came.
        waitFor(30, "an untranslated cue") { shown().any { it.isNotEmpty() && !it.startsWith("[") } }

        // The right key brings translation back.
        watch("fr", TranslateStub.KEY)
        // A working key translates again and clears the reported error.
        waitFor(30, "a cue translated after the refusal") { shown().any { it.startsWith("[fr] ") } }
        assertFalse(state().has("translateError"))
    }
}
