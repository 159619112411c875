// The start command's host: stands in for an Android device. It runs MainActivity under Robolectric
// (a TV by default, a phone with a touchscreen when -Dcydatro.platform=phone), keeps the main looper
// running in real time, starts the stand-ins of this folder and prints the page's address. As the
// device it also has a pass-through H.264 decoder, runs started services, fires due alarms and
// reports free disk space.
package app.cydatro.stubs

import android.app.AlarmManager
import android.app.Service
import android.content.Intent
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.cydatro.MainActivity
import app.cydatro.RecordService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val phone = System.getProperty("cydatro.platform") == "phone"
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature("android.hardware.touchscreen", phone)
        System.setProperty("cydatro.translateUrl", "http://127.0.0.1:${TranslateStub.PORT}/language/translate/v2")
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/avc") })
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileBaseline; level = CodecProfileLevel.AVCLevel62 }))
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc").setCapabilities(caps.build()).build())
        // Each input buffer is copied to the output unchanged, so the app gets its H.264 bytes
        // back rather than decoded pictures, unlike a real device decoder, which outputs raw
        // frames.
        ShadowMediaCodec.addDecoder("host.avc", ShadowMediaCodec.CodecConfig(150_000, 150_000) { input, output -> output.put(input) })
        ProviderStub().start()
        CloudStub().start()
        UpdateFeedStub().start()
        TranslateStub().start()
        CastReceiverStub().start()
        announceCastReceiver(app, CastReceiverStub.PORT, "Living Room TV")
        // 4 KiB blocks: about 4 GB free for recordings.
        for (dir in app.getExternalFilesDirs(Environment.DIRECTORY_MOVIES).filterNotNull() + app.filesDir)
            ShadowStatFs.registerStats(dir, 2_000_000, 1_000_000, 1_000_000)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val shadowApp = shadowOf(app)
        var recordService: ServiceController<RecordService>? = null
        var startId = 0

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = findWeb(activity.window.decorView)
        println("CydaTro page: ${web?.let { shadowOf(it).lastLoadedUrl }}")
        System.out.flush()

        // The looper's clock follows the real one, so delayed work runs on time.
        val looper = shadowOf(Looper.getMainLooper())
        val realStart = System.currentTimeMillis()
        val clockStart = SystemClock.uptimeMillis()
        while (true) {
            val behind = clockStart + (System.currentTimeMillis() - realStart) - SystemClock.uptimeMillis()
            if (behind > 0) looper.idleFor(Duration.ofMillis(behind)) else looper.idle()
            // Alarms fire only when this loop checks them, every 10 ms or so, with their trigger
            // time compared to the wall clock, whereas a real AlarmManager delivers each alarm
            // itself at its time.
            alarms.scheduledAlarms.filter { it.triggerAtMs <= System.currentTimeMillis() }.forEach { alarms.fireAlarm(it) }
            shadowApp.nextStartedService?.let { intent ->
                val service = recordService ?: Robolectric.buildService(RecordService::class.java, intent).create()
                recordService = service
                service.withIntent(intent).startCommand(0, ++startId)
            }
            if (shadowApp.nextStoppedService != null || recordService?.let { shadowOf(it.get() as Service).isStoppedBySelf } == true) {
                recordService?.destroy(); recordService = null
            }
            Thread.sleep(10)
        }
    }

    private fun findWeb(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWeb(v.getChildAt(it)) }
        else -> null
    }
}
