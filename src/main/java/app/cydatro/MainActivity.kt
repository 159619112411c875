/*
 * Hosts the single screen: a transparent WebView UI, loaded from the local server with its token,
 * stacked over a video SurfaceView, a multiview tile layer and subtitles. The page drives native
 * video through the VideoHost callbacks (viewport rect, aspect mode, video size, player mode,
 * multiview, frame rate); each runs on the UI thread and usually ends in layoutVideo, which fits
 * the surface and subtitles into the page's rect. Keys are routed to the page: on TVs OK is split
 * into a tap and a hold, media keys become DOM keydown events, and while casting the volume keys
 * steer the player. It also manages picture-in-picture on phones, display-mode matching on TVs,
 * system bars and keep-screen-on, and unhooks from the shared core when destroyed.
 */
package app.cydatro

import android.app.Activity
import android.app.PictureInPictureParams
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.PathInterpolator
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.SubtitleView
import kotlin.math.roundToInt

/**
 * Also used as the root background once a page finishes loading, and as the background of the
 * too-old notice.
 */
val APP_BG = 0xFF0B0D12.toInt()                 // page background

/**
 * The same delay goes to the page in holdSignal, so its hold indicator matches the native timer.
 */
private const val HOLD_MS = 450L
/**
 * Compared with the Chrome major version from the WebView user agent; below it, onCreate shows a
 * notice and returns before any view is built, which is why many methods first check
 * ::web.isInitialized.
 */
private const val MIN_WEBVIEW = 87

class MainActivity : Activity(), VideoHost {

    /**
     * Read from the application on every access; the activity shares this core and registers
     * itself as its host.
     */
    private val core get() = (application as CydaTroApp).core
    private lateinit var root: FrameLayout
    private lateinit var surface: SurfaceView
    private lateinit var tiles: FrameLayout
    private lateinit var subtitles: SubtitleView
    private lateinit var web: WebView

    /**
     * A width or height of 0 means the size is not known yet, and layoutVideo and pipParams then
     * assume 16:9; pixelRatio scales the width to give the displayed aspect ratio.
     */
    private var videoW = 0; private var videoH = 0; private var pixelRatio = 1f
    /**
     * "16:9", "4:3", "fill" and "zoom" are handled in layoutVideo; any other value fits the
     * content's own ratio.
     */
    private var aspect = "auto"
    // Video rect in page coordinates: x, y, w, h, then the page's viewport width and height.
    private var vp = doubleArrayOf(0.0, 0.0, 1.0, 1.0, 1.0, 1.0)
    /**
     * Until the page sends its first viewport, the video fills the whole window and setViewport
     * does not animate.
     */
    private var haveViewport = false
    private var playerMode = false
    private var streaming = false   // keeps the screen on and allows PiP

    // Frame rate of the playing video; on TVs the display mode is matched to it.
    private var videoFps: Double? = null
    /**
     * Multiview hides the single surface, keeps the screen on, turns off PiP and skips
     * refresh-rate matching.
     */
    private var multiview = false
    /**
     * In PiP the video fills the window and viewport changes stop animating.
     */
    private var inPip = false

    private val isTv by lazy {
        val mode = (getSystemService(UI_MODE_SERVICE) as UiModeManager).currentModeType
        // A device counts as a TV when its UI mode is television, it reports the Fire TV or
        // leanback feature, or it has no touchscreen at all.
        mode == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature("amazon.hardware.fire_tv") ||
            packageManager.hasSystemFeature("android.software.leanback") ||
            !packageManager.hasSystemFeature("android.hardware.touchscreen")
    }

    // Picture-in-picture is offered on phones only.
    private val pipSupported by lazy {
        !isTv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    }
    /**
     * All four must hold; the result drives auto-enter on API 31+ and manual entry in
     * onUserLeaveHint on older versions.
     */
    private val pipWanted get() = pipSupported && playerMode && streaming && !multiview

    // Remote keys sent to the UI as DOM key names.
    private val mediaKeys = mapOf(
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to "MediaPlayPause",
        KeyEvent.KEYCODE_MEDIA_PLAY to "MediaPlay",
        KeyEvent.KEYCODE_MEDIA_PAUSE to "MediaPause",
        KeyEvent.KEYCODE_MEDIA_STOP to "MediaStop",
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to "MediaFastForward",
        KeyEvent.KEYCODE_MEDIA_REWIND to "MediaRewind",
        KeyEvent.KEYCODE_MEDIA_NEXT to "MediaTrackNext",
        KeyEvent.KEYCODE_MEDIA_PREVIOUS to "MediaTrackPrevious",
        KeyEvent.KEYCODE_CHANNEL_UP to "ChannelUp",
        KeyEvent.KEYCODE_CHANNEL_DOWN to "ChannelDown",
        KeyEvent.KEYCODE_MENU to "ContextMenu",
        KeyEvent.KEYCODE_INFO to "i",
        KeyEvent.KEYCODE_CAPTIONS to "s"
    )

    // OK on a TV: a quick tap clicks; holding it for 450 ms asks the page for its context menu
    // and falls back to a click when the page doesn't take it.
    private val okKeys = setOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_BUTTON_A)
    /**
     * A copy of the first OK down event, replayed by pressOk when OK is treated as a click; null
     * when no OK press is in progress.
     */
    private var okPress: KeyEvent? = null
    /**
     * Set once the hold has fired, so the following key up does not also click.
     */
    private var okHeld = false
    private val holdHandler = Handler(Looper.getMainLooper())
    private val okHold = Runnable { onOkHeld() }

    /**
     * Reached from the timer or from a repeated down event, whichever comes first; okHeld makes a
     * second call a no-op, and removing the callback stops the timer from firing after a repeat
     * already triggered the hold.
     */
    private fun onOkHeld() {
        val kd = okPress ?: return
        if (okHeld) return
        okHeld = true
        holdHandler.removeCallbacks(okHold)
        // Tell the page the hold fired before asking it for the context menu.
        web.evaluateJavascript("window.cydatroHold&&window.cydatroHold('held')", null)
        // The callback gets the JSON-encoded result, so only a page function that returns true
        // counts as handled; when cydatroKey is missing the expression yields false and OK clicks
        // instead.
        web.evaluateJavascript("(window.cydatroKey ? window.cydatroKey('ContextMenu') : false)") {
            if (it != "true") pressOk(kd)   // page didn't take it: click instead
        }
    }

    private fun pressOk(kd: KeyEvent) {
        // Goes through super so the event skips this class's OK handling, which would otherwise
        // capture the replayed press again.
        super.dispatchKeyEvent(kd)
        super.dispatchKeyEvent(KeyEvent.changeAction(kd, KeyEvent.ACTION_UP))
    }

    // Tells the page when OK goes down (with the hold delay) and when it comes up.
    private fun holdSignal(down: Boolean) {
        // Only the down signal carries HOLD_MS.
        web.evaluateJavascript(if (down) "window.cydatroHold&&window.cydatroHold(true,$HOLD_MS)"
            else "window.cydatroHold&&window.cydatroHold(false)", null)
    }

    /**
     * Checked in order: TV OK handling, volume while casting, media keys, then default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only while the WebView exists and has focus; otherwise OK goes the normal route, for
        // example to the Close button of the too-old notice.
        if (isTv && event.keyCode in okKeys && ::web.isInitialized && web.hasFocus()) {
            when (event.action) {
                // The first down starts the 450 ms timer; auto-repeat downs from a held key
                // trigger the hold at once.
                KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
                    okPress = KeyEvent(event); okHeld = false
                    holdHandler.postDelayed(okHold, HOLD_MS); holdSignal(true)
                } else onOkHeld()
                // A press released before 450 ms clicks here, on key up, with the saved down and a
                // matching up; after a hold no click is sent.
                KeyEvent.ACTION_UP -> {
                    holdHandler.removeCallbacks(okHold); holdSignal(false)
                    val kd = okPress; okPress = null
                    if (kd != null && !okHeld) pressOk(kd)
                    okHeld = false
                }
            }
            // Both down and up are consumed, so the WebView never sees the raw OK events.
            return true
        }
        // While casting, the volume keys steer the player instead of the phone's stream.
        if ((event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
             event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && !isTv && core.cast.connected) {
            // Only key down changes the volume by a step of 5.0 up or down; key up is also
            // consumed, so the phone's own volume stays unchanged.
            if (event.action == KeyEvent.ACTION_DOWN)
                core.player.setVolume(null, if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) 5.0 else -5.0, null)
            return true
        }
        val key = mediaKeys[event.keyCode]
        // Only key down becomes a DOM keydown event; key up is consumed without an event.
        if (key != null && ::web.isInitialized) {
            if (event.action == KeyEvent.ACTION_DOWN)
                web.evaluateJavascript("window.dispatchEvent(new KeyboardEvent('keydown',{key:'$key',bubbles:true}))", null)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Old WebViews can't run the UI: say so on screen instead of starting.
        webViewMajor()?.let { if (it < MIN_WEBVIEW) { showEngineTooOld(it); return } }

        // Without a readable WebView version the check is skipped and startup continues.
        root = FrameLayout(this)
        // Layers from bottom to top: video surface, multiview tiles, subtitles, web UI.
        surface = SurfaceView(this).also { root.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        tiles = FrameLayout(this).also { root.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        // Uses the user's system caption style and text size.
        subtitles = SubtitleView(this).apply {
            setUserDefaultStyle(); setUserDefaultTextSize()
            root.addView(this, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        // Added last so it is drawn on top and receives touches; its transparent background lets
        // the layers below show through.
        web = WebView(this)
        configureWebView()
        root.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)

        // Re-place the video whenever the window size changes.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> layoutVideo() }

        // TVs keep the bars hidden at all times; phones hide them only in player mode.
        if (isTv) applySystemBars(true)

        // The activity registers as host and hands its views to the player and multiview before
        // the core starts.
        core.host = this
        core.player.attach(surface, subtitles)
        core.multiview.attach(tiles)
        core.start()
        core.settings.lockAdult()
        if (!isTv) {
            // Casting is set up only on phones; castSurface hides the local video while a cast
            // session is active.
            core.cast.onActive = castSurface
            core.cast.init()
        }

        // Tell the page which platform it runs on.
        val platform = if (isTv) "tv" else "phone"
        // The token and platform are passed in the URL fragment, which the page reads; a fragment
        // is not sent in HTTP requests.
        web.loadUrl("http://127.0.0.1:${core.server.listeningPort}/#token=${core.server.token}&platform=$platform")
        web.requestFocus()

        // Cold starts read the launching intent here.
        if (savedInstanceState == null && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
            // Skipped on recreation and when launched from recents, where the stored intent would
            // be handled a second time.
            openLink(intent)
    }

    // Phone only: handles playpal://tv-signin links.
    private fun openLink(intent: Intent?) {
        val uri = intent?.data ?: return
        // All other links are ignored, and on TVs every link is ignored.
        if (!isTv && uri.scheme == "playpal" && uri.host == "tv-signin") core.cloud.askTvSignIn(uri)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that later reads of intent see it rather than the launching
        // one.
        setIntent(intent)
        openLink(intent)
    }

    // Major Chrome version from the WebView's user agent, or null when it can't be read.
    private fun webViewMajor(): Int? = runCatching {
        // Any failure, or a user agent without "Chrome/", gives null; "Chrome/120.0.6099" gives
        // 120.
        Regex("Chrome/(\\d+)").find(WebSettings.getDefaultUserAgent(this))?.groupValues?.get(1)?.toInt()
    }.getOrNull()

    /**
     * Replaces the whole content with a notice; the player views and the WebView are never
     * created, and Close finishes the activity.
     */
    private fun showEngineTooOld(major: Int) {
        // 32 dp converted to pixels for the current screen density.
        val pad = (32 * resources.displayMetrics.density).roundToInt()
        fun text(body: String, scale: Float = 20f) = TextView(this@MainActivity).apply {
            setTextColor(0xFFEDF0F5.toInt()); textSize = scale; gravity = Gravity.CENTER; text = body
        }
        val fireTv = packageManager.hasSystemFeature("amazon.hardware.fire_tv")
        val how = if (fireTv)
            "Update the Fire TV: Settings → My Fire TV → About → Check for Updates."
        else "Update “Android System WebView” in the Play Store, or install the latest system update."
        val body = text("TvPal needs a newer web engine.\n\nThis device has WebView $major; " +
            "TvPal needs version $MIN_WEBVIEW or later.\n\n$how")
        val close = Button(this).apply { text = "Close"; setOnClickListener { finish() } }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(pad, pad, pad, pad)
            setBackgroundColor(APP_BG)
            addView(body)
            addView(close, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = pad / 2 })
        }
        setContentView(layout)
        // Focus goes to Close so that a TV remote can press it at once.
        close.requestFocus()
    }

    private fun configureWebView() {
        // Transparent so that the video surface underneath shows wherever the page draws nothing.
        web.setBackgroundColor(Color.TRANSPARENT)
        web.isFocusable = true; web.isFocusableInTouchMode = true
        // No scrollbars.
        web.isVerticalScrollBarEnabled = false
        web.isHorizontalScrollBarEnabled = false
        web.overScrollMode = View.OVER_SCROLL_NEVER
        // No haptics and no long-press context menus on web content.
        web.isHapticFeedbackEnabled = false
        web.isLongClickable = false
        // Returning true consumes long presses, so the WebView shows no selection or context menu.
        web.setOnLongClickListener { true }
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        web.settings.apply {
            javaScriptEnabled = true; domStorageEnabled = true
            // Lets the page start media without a user gesture.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false; allowContentAccess = false
            builtInZoomControls = false; displayZoomControls = false; setSupportZoom(false)
            textZoom = 100
            // http and https resources load alike inside the page.
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // Remote debugging is turned on only in debuggable builds.
            if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                WebView.setWebContentsDebuggingEnabled(true)
        }
        web.webViewClient = object : WebViewClient() {
            // Loopback hosts stay in the WebView; every other navigation is blocked here and
            // handed to openExternal, which drops non-http(s) schemes.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val host = request.url.host ?: ""
                if (host == "127.0.0.1" || host == "localhost") return false
                openExternal(request.url)
                return true
            }
            override fun onPageFinished(view: WebView, url: String) {
                // Runs after every page load and sets the root background behind all layers.
                root.setBackgroundColor(APP_BG)
            }
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // When the renderer dies, the activity is rebuilt; returning true tells the
                // WebView the app has handled the loss.
                recreate(); return true
            }
        }
        web.webChromeClient = WebChromeClient()
    }

    private fun openExternal(uri: Uri) {
        if (uri.scheme != "http" && uri.scheme != "https") return
        // Failures such as a missing browser are ignored.
        try { startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
    }

    /**
     * Coordinates are in page units together with the page's viewport size; animate is the slide
     * duration in ms, and 0 snaps.
     */
    override fun setViewport(x: Double, y: Double, w: Double, h: Double, vw: Double, vh: Double, animate: Int) {
        // The old drawn boxes must be captured before layoutVideo moves the views; there is no
        // slide on the first viewport, in PiP, or before the first layout.
        runOnUiThread {
            // When animating, slide the surface and subtitles from where they are drawn now
            // to their new boxes instead of snapping.
            val from = if (animate > 0 && haveViewport && !inPip && !surfaceBox.isEmpty) drawnBox(surface, surfaceBox) else null
            val fromSubs = if (animate > 0 && haveViewport && !inPip && !surfaceBox.isEmpty) drawnBox(subtitles, subsBox) else null
            vp = doubleArrayOf(x, y, w, h, vw, vh); haveViewport = true; layoutVideo()
            // Both views start at their old drawn boxes and slide to the new ones over the same
            // duration.
            if (from != null && fromSubs != null) {
                slide(surface, from, surfaceBox, animate.toLong())
                slide(subtitles, fromSubs, subsBox, animate.toLong())
            } else { settle(surface); settle(subtitles) }
        }
    }

    // What `v` displays right now: its laid-out rect combined with its current scale and
    // translation (scaled about the top-left).
    private fun drawnBox(v: View, laid: RectF) = RectF(
        laid.left + v.translationX, laid.top + v.translationY,
        laid.left + v.translationX + laid.width() * v.scaleX,
        laid.top + v.translationY + laid.height() * v.scaleY)

    /**
     * Lays the view at its new box, then scales and shifts it so it looks like the old box, and
     * animates back to identity. From 0,0,960,540 to 0,0,1920,1080 it starts at scale 0.5 with no
     * shift and grows to full size.
     */
    private fun slide(v: View, from: RectF, to: RectF, ms: Long) {
        v.animate().cancel()
        // A target under one pixel would divide by nearly zero, and an unchanged box needs no
        // motion.
        if (to.width() < 1f || to.height() < 1f || from == to) { settle(v); return }
        // A top-left pivot matches the way drawnBox computes the drawn rect.
        v.pivotX = 0f; v.pivotY = 0f
        v.scaleX = from.width() / to.width(); v.scaleY = from.height() / to.height()
        v.translationX = from.left - to.left; v.translationY = from.top - to.top
        v.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
            .setDuration(ms).setInterpolator(slideEase).start()
    }

    private fun settle(v: View) {
        // Cancels a running slide and clears every transform, so the view shows exactly its
        // laid-out box.
        v.animate().cancel()
        v.scaleX = 1f; v.scaleY = 1f; v.translationX = 0f; v.translationY = 0f
    }

    override fun setAspectMode(mode: String) { runOnUiThread { aspect = mode; layoutVideo() } }

    override fun setVideoSize(width: Int, height: Int, pixelRatio: Float) {
        runOnUiThread {
            // A pixel ratio of 0 or below is treated as square pixels.
            videoW = width; videoH = height; this.pixelRatio = if (pixelRatio > 0f) pixelRatio else 1f
            // The PiP aspect ratio follows the video, so it is refreshed together with the layout.
            layoutVideo(); updatePip()
        }
    }

    override fun setPlayerMode(player: Boolean) = runOnUiThread {
        playerMode = player
        // On TVs player mode only affects refresh-rate matching.
        if (isTv) { matchRefreshRate(); return@runOnUiThread }   // no PiP or rotation on TVs
        updatePip()
        // While in PiP, orientation and bars are left alone; they are applied again when the page
        // next sets player mode.
        if (inPip) return@runOnUiThread
        // The player runs in landscape with the system bars hidden.
        requestedOrientation = if (player) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        applySystemBars(player)
    }

    override fun setKeepScreenOn(on: Boolean) = runOnUiThread {
        streaming = on
        // Streaming decides whether PiP is wanted and whether the screen stays on.
        updatePip(); applyKeepScreenOn()
    }

    private fun applyKeepScreenOn() {
        // Either streaming or multiview keeps the screen on.
        if (streaming || multiview) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun setMultiview(on: Boolean) = runOnUiThread {
        multiview = on
        // The multiview tiles replace the single-video surface and its subtitles.
        surface.visibility = if (on) View.INVISIBLE else View.VISIBLE
        subtitles.visibility = if (on) View.INVISIBLE else View.VISIBLE
        applyKeepScreenOn()
        updatePip()
    }

    override fun setVideoFrameRate(fps: Double?) = runOnUiThread { this.videoFps = fps; matchRefreshRate() }
    /**
     * Mode 0 drops the preferred display mode.
     */
    override fun clearVideoFrameRate() = runOnUiThread { this.videoFps = null; requestDisplayMode(0) }
    /**
     * Turning matching off returns the display to its default mode; turning it on applies the
     * current frame rate at once.
     */
    override fun setMatchRefreshRate(on: Boolean) = runOnUiThread { if (on) matchRefreshRate() else requestDisplayMode(0) }

    private fun matchRefreshRate() {
        val fps = videoFps ?: return
        // Every condition must hold: a known frame rate, a TV, player mode, no multiview and the
        // setting turned on.
        if (!isTv || !playerMode || multiview || !core.settings.current.matchRefreshRate) return
        // The display is null while the window is not attached; nothing is requested then.
        val display = window.decorView.display ?: return
        val current = display.mode
        // The chosen mode id comes from pickDisplayMode, given the frame rate, the current mode
        // and every supported mode.
        val modes = display.supportedModes.map {
            DisplayModeInfo(it.modeId, it.physicalWidth, it.physicalHeight, it.refreshRate)
        }
        requestDisplayMode(pickDisplayMode(
            fps, DisplayModeInfo(current.modeId, current.physicalWidth, current.physicalHeight, current.refreshRate), modes))
    }

    // A no-op when the mode is already set; logs the requested mode otherwise.
    private fun requestDisplayMode(id: Int) {
        // An id of 0 means no preferred mode.
        if (!isTv) return
        val params = window.attributes
        if (params.preferredDisplayModeId == id) return
        // Warn the player before the display switches.
        core.player.expectDisplaySwitch()
        params.preferredDisplayModeId = id
        window.attributes = params
        // Logs the matching supported mode, or a fallback text when the id matches none, as with
        // 0.
        Log.i("CydaTro", "Display mode requested: ${window.decorView.display?.supportedModes?.find { it.modeId == id } ?: "the TV's usual mode"}")
    }

    // Fits the video into the page's viewport rect (or the whole window) by the aspect mode;
    // subtitles cover the whole viewport rect.
    private fun layoutVideo() {
        val ww = root.width.toFloat(); val wh = root.height.toFloat()
        // Before the first layout the root has no size; the layout listener calls this again once
        // it does.
        if (ww <= 0f || wh <= 0f) return
        // The page's rect scales by window size over page viewport size. With a 2000×1000 window
        // and vp 100,50,400,225 in a 1000×500 page, the factors are 2 and 2, giving
        // 200,100,800,450. PiP, no viewport yet or a zero page size use the whole window.
        val (ux, uy, uw, uh) = if (inPip || !haveViewport || vp[4] <= 0.0 || vp[5] <= 0.0) floatArrayOf(0f, 0f, ww, wh) else {
            val kx = ww / vp[4].toFloat()
            val ky = wh / vp[5].toFloat()
            floatArrayOf(vp[0].toFloat() * kx, vp[1].toFloat() * ky, vp[2].toFloat() * kx, vp[3].toFloat() * ky)
        }
        // A rect under 2 px leaves the views where they are.
        if (uw < 2f || uh < 2f) return
        val contentAr = if (videoW > 0 && videoH > 0) videoW * pixelRatio / videoH else 16f / 9f
        val targetAr = when (aspect) { "16:9" -> 16f / 9f; "4:3" -> 4f / 3f; else -> contentAr }
        // In an 800×450 rect, 16:9 content gives 800×450 at 200,100, while "4:3" (1.333 < 1.778)
        // gives 600×450, centred at 300,100. "zoom" instead covers the rect, so the surface
        // overflows it by equal amounts on both sides; "fill" stretches to the rect.
        val (dw, dh) = when {
            aspect == "fill" -> uw to uh
            aspect == "zoom" -> if (uw / uh > targetAr) uw to (uw / targetAr) else (uh * targetAr) to uh
            uw / uh > targetAr -> uh * targetAr to uh
            else -> uw to (uw / targetAr)
        }
        // At least 1 px, so no layout param becomes 0 or negative.
        val w = dw.roundToInt().coerceAtLeast(1); val h = dh.roundToInt().coerceAtLeast(1)
        val left = (ux + (uw - dw) / 2).roundToInt(); val top = (uy + (uh - dh) / 2).roundToInt()
        place(surface, w, h, left, top)
        surfaceBox.set(left.toFloat(), top.toFloat(), (left + w).toFloat(), (top + h).toFloat())
        // Subtitles span the whole viewport rect, not the fitted video, so captions stay inside
        // the page's box even when zoomed.
        place(subtitles, uw.roundToInt(), uh.roundToInt(), ux.roundToInt(), uy.roundToInt())
        // Rounded the same way as the params set by place, so the box equals the laid-out rect
        // that drawnBox reads.
        subsBox.set(ux.roundToInt().toFloat(), uy.roundToInt().toFloat(),
            (ux.roundToInt() + uw.roundToInt()).toFloat(), (uy.roundToInt() + uh.roundToInt()).toFloat())
    }

    /**
     * Last laid-out boxes of the surface and the subtitles, read by setViewport as the base for
     * its slide.
     */
    private val surfaceBox = RectF()
    private val subsBox = RectF()
    // material decelerate easing — open fast, settle soft
    private val slideEase = PathInterpolator(0.22f, 1f, 0.36f, 1f)

    // Only replace the layout params when the rect actually changed.
    private fun place(v: View, w: Int, h: Int, left: Int, top: Int) {
        // Setting layoutParams requests a new layout, so an unchanged rect is skipped.
        val lp = v.layoutParams as? FrameLayout.LayoutParams
        if (lp != null && lp.width == w && lp.height == h && lp.leftMargin == left && lp.topMargin == top) return
        v.layoutParams = FrameLayout.LayoutParams(w, h).apply { leftMargin = left; topMargin = top }
    }

    /**
     * The page gets BACK first and answers asynchronously; when it does not handle it, the player
     * stops unless casting, multiview stops and the activity closes.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Only the too-old notice is shown in this case, so BACK simply closes.
        if (!::web.isInitialized) { finish(); return }
        // The page handles BACK first; when it doesn't, playback stops (unless casting)
        // and the app closes.
        web.evaluateJavascript("(window.cydatroBack ? window.cydatroBack() : false)") {
            if (it != "true") {
                if (!core.cast.connected) core.player.stop()
                core.multiview.stop()
                finish()
            }
        }
    }

    override fun onStop() {
        // Nothing is stopped during a configuration change, so rotating into the player's
        // landscape keeps playback running.
        super.onStop()
        // A cast session keeps playing when the UI goes away.
        if (!isChangingConfigurations && ::web.isInitialized && !core.cast.connected) core.player.stop()
        if (!isChangingConfigurations && ::web.isInitialized) core.multiview.stop()
    }

    /**
     * Hidden bars are applied again on each resume on TVs and in player mode.
     */
    override fun onResume() { super.onResume(); if (isTv || playerMode) applySystemBars(true) }

    // -- PiP -------------------------------------------------------------------------------

    private fun pipParams(): PictureInPictureParams {
        // Same ratio as layoutVideo's content ratio, with 16:9 when the size is unknown.
        val ar = if (videoW > 0 && videoH > 0) videoW * pixelRatio / videoH else 16f / 9f
        val clamped = ar.coerceIn(0.42f, 2.39f)   // Android rejects aspect ratios outside 1/2.39..2.39
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational((clamped * 1000).roundToInt(), 1000))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            // Auto-enter follows pipWanted, so every state change that affects it calls updatePip
            // to refresh the params.
            builder.setAutoEnterEnabled(pipWanted).setSeamlessResizeEnabled(true)
        return builder.build()
    }

    private fun updatePip() {
        if (!pipSupported || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Failures while setting the params are ignored.
        try { setPictureInPictureParams(pipParams()) } catch (_: Throwable) {}
    }

    // Before API 31 there is no auto-enter: enter PiP manually when leaving the task.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Applies only to API 26–30; on 31+ auto-enter from pipParams does this.
        if (pipWanted && Build.VERSION.SDK_INT in Build.VERSION_CODES.O until Build.VERSION_CODES.S)
            try { enterPictureInPictureMode(pipParams()) } catch (_: Throwable) {}
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The WebView is hidden in PiP so only the video shows; transforms are cleared and
        // layoutVideo fills the window, since inPip skips the viewport.
        inPip = isInPictureInPictureMode
        if (!::web.isInitialized) return
        web.visibility = if (inPip) View.INVISIBLE else View.VISIBLE
        settle(surface); settle(subtitles)
        layoutVideo()
    }

    override fun onDestroy() {
        // Only a full startup attached anything; the identity checks leave the core's hooks alone
        // when another instance has already replaced them.
        if (::web.isInitialized) {
            core.player.detach(surface)
            core.multiview.detach(tiles)
            if (core.cast.onActive === castSurface) core.cast.onActive = null
            if (core.host === this) core.host = null
            // The WebView is destroyed last, after the player and multiview let go of this
            // activity's views.
            web.destroy()
        }
        super.onDestroy()
    }

    // Hides the local video surface while a cast session is active.
    private val castSurface: (Boolean) -> Unit = { active ->
        runOnUiThread { if (::surface.isInitialized) surface.visibility = if (active) View.INVISIBLE else View.VISIBLE }
    }

    override fun askNotifications() {
        // Asks for the notification permission on phones running Android 13 or later.
        if (isTv || Build.VERSION.SDK_INT < 33) return
        // The permission check and request run on the UI thread; the request is skipped when the
        // permission is already granted.
        runOnUiThread {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 41)
        }
    }

    private fun applySystemBars(hidden: Boolean) {
        // API 30+ hides the bars through the insets controller, and a swipe shows them briefly;
        // older versions use the sticky-immersive flags, and false clears every flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.run {
                if (hidden) { hide(WindowInsets.Type.systemBars()); systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE }
                else show(WindowInsets.Type.systemBars())
            }
        } else @Suppress("DEPRECATION") run {
            window.decorView.systemUiVisibility = if (hidden) View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION else 0
        }
    }
}
