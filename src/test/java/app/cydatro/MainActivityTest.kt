/*
 * Checks how MainActivity links the native side to the page in its WebView. Keys and BACK become
 * JavaScript evaluated on the page, and for BACK and the hold menu the page's answer, sent through
 * the evaluation callback, decides what happens next. The video and subtitle views are laid out in
 * the box the page reports, per aspect mode, and pickDisplayMode chooses a display mode for a
 * frame rate. The activity is built lazily, and views are found by walking the window's view tree.
 */
package app.cydatro

import android.graphics.Rect
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.ui.SubtitleView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built on first use, so a test can change the package manager's features before the activity
     * is created.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /**
     * Pre-order walk: the view itself, then each child's subtree in index order.
     */
    private fun views(v: View): Sequence<View> =
        sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    /**
     * First match in that walk; it throws when no view of the type exists.
     */
    private inline fun <reified T : View> find(): T = views(activity.window.decorView).filterIsInstance<T>().first()

    @Test
    fun keysAndBackGoToThePage() {
        // A TV, with the page focused (Robolectric's WebView takes no focus of its own).
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature("android.hardware.touchscreen", false)
        // Calls View's non-public focus handler on the WebView through reflection.
        View::class.java.getDeclaredMethod("handleFocusGainInternal", Int::class.java, Rect::class.java)
            .apply { isAccessible = true }.invoke(find<WebView>(), View.FOCUS_DOWN, null)
        val web = shadowOf(find<WebView>())
        // Returns whether the activity consumed the event.
        fun key(action: Int, code: Int) = activity.dispatchKeyEvent(KeyEvent(action, code))

        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertEquals("window.dispatchEvent(new KeyboardEvent('keydown',{key:'MediaPlayPause',bubbles:true}))",
            web.lastEvaluatedJavascript)
        // OK held on a TV asks the page for its context menu.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        // Pressing OK starts a hold on the page with 450 ms passed along.
        assertEquals("window.cydatroHold&&window.cydatroHold(true,450)", web.lastEvaluatedJavascript)
        // After 450 ms on the main looper, the app asks the page for its ContextMenu key.
        ShadowLooper.idleMainLooper(450, TimeUnit.MILLISECONDS)
        assertEquals("(window.cydatroKey ? window.cydatroKey('ContextMenu') : false)", web.lastEvaluatedJavascript)
        // The page answers true, meaning it handled the menu.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // Releasing OK is still consumed, and it ends the hold.
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals("window.cydatroHold&&window.cydatroHold(false)", web.lastEvaluatedJavascript)

        // Back goes to the page first; the app closes only when the page had nowhere to go.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals("(window.cydatroBack ? window.cydatroBack() : false)", web.lastEvaluatedJavascript)
        // The page reports that it handled BACK, so the activity stays open.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(activity.isFinishing)
        @Suppress("DEPRECATION") activity.onBackPressed()
        // The page had nowhere to go, so the activity finishes.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun videoIsPlacedInThePageBoxByAspectMode() {
        val root = find<SurfaceView>().parent as View
        assertEquals(320, root.width)
        // The page's box is the top 320×180 of its 320-wide viewport; the picture is square.
        activity.setViewport(0.0, 0.0, 320.0, 180.0, 320.0, root.height.toDouble(), 0)
        activity.setVideoSize(180, 180, 1f)
        fun box(v: View) = (v.layoutParams as FrameLayout.LayoutParams).let { listOf(it.width, it.height, it.leftMargin, it.topMargin) }
        // Worked in the 320 × 180 box: auto fits the square to the 180 height and centres it at
        // (320 − 180) / 2 = 70; 4:3 gives 180 × 4 / 3 = 240 wide at (320 − 240) / 2 = 40; zoom
        // fills the width, so it is 320 tall and shifted by (180 − 320) / 2 = −70.
        for ((mode, placed) in listOf(
            "auto" to listOf(180, 180, 70, 0),
            "16:9" to listOf(320, 180, 0, 0),
            "4:3" to listOf(240, 180, 40, 0),
            "fill" to listOf(320, 180, 0, 0),
            "zoom" to listOf(320, 320, 0, -70),
        )) {
            activity.setAspectMode(mode)
            assertEquals(mode, placed, box(find<SurfaceView>()))
        }
        // Subtitles cover the whole box.
        assertEquals(listOf(320, 180, 0, 0), box(find<SubtitleView>()))
    }

    @Test
    fun displayModeIsAMultipleOfTheFrameRateAtTheSameResolution() {
        // Id, width, height and refresh rate.
        val uhd60 = DisplayModeInfo(1, 3840, 2160, 60f)
        val uhd50 = DisplayModeInfo(2, 3840, 2160, 50f)
        val modes = listOf(uhd60, uhd50, DisplayModeInfo(3, 3840, 2160, 23.976f),
            DisplayModeInfo(4, 3840, 2160, 47.952f), DisplayModeInfo(5, 1920, 1080, 24f))
        // The highest refresh that fits wins.
        assertEquals(4, pickDisplayMode(23.98, uhd60, modes))
        // 25 fps goes to 50 Hz, twice the rate.
        assertEquals(2, pickDisplayMode(25.0, uhd60, modes))
        // A mode that already fits is kept.
        assertEquals(2, pickDisplayMode(50.0, uhd50, modes))
        // 24 fps only fits a mode of another resolution; 29.97 is no rate matched to.
        assertEquals(0, pickDisplayMode(24.0, uhd60, modes))
        assertEquals(0, pickDisplayMode(29.97, uhd60, modes))
    }
}
