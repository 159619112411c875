package app.cydatro

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * A foreground service kept up while recordings run. It shows the recording notification and holds a
 * CPU wake lock and a Wi-Fi lock. Its stop action ends every recording at once through
 * [RecordingManager.stopAll].
 */
class RecordService : Service() {
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val core = (application as CydaTroApp).core
        // A stop request returns here, before promotion and before either lock is taken.
        if (intent?.action == ACTION_STOP) {
            // Off the main thread.
            thread(name = "record-stop") { runCatching { core.recordings.stopAll() } }
            // Not sticky, so the system does not recreate the service for this request.
            return START_NOT_STICKY
        }
        val titles = intent?.getStringArrayListExtra(EXTRA_TITLES) ?: emptyList()
        // A failure to go foreground is logged, not thrown; promoted stays false and the teardown
        // below is skipped.
        val promoted =
            try {
                val notification = notification(titles)
                if (Build.VERSION.SDK_INT >= 29) {
                    startForeground(
                        ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                    )
                } else {
                    startForeground(ID, notification)
                }
                true
            } catch (e: Exception) {
                Log.w("CydaTro", "Recording service could not go to the foreground", e)
                false
            }
        // A start that carries titles retires one in-flight start credit; only the one that brings the
        // counter to zero counts.
        val countedStart =
            intent?.hasExtra(EXTRA_TITLES) == true && pendingStarts.updateAndGet { maxOf(0, it - 1) } == 0
        // Once promoted, a service with no recording behind it is torn down.
        if (promoted && countedStart && !core.recordings.recordingNow) {
            // Returning before the locks are taken means nothing is held here for onDestroy to
            // release.
            stopSelf()
            return START_NOT_STICKY
        }
        // The wake lock is capped at 25 hours.
        if (wake == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wake =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CydaTro:record")
                    .apply {
                        // Not reference counted, so the single release in onDestroy frees it.
                        setReferenceCounted(false)
                        // 25 * 60 * 60 * 1000 = 90,000,000 ms.
                        acquire(25 * 60 * 60 * 1000L)
                    }
        }
        // Keep the Wi-Fi radio in its high-performance mode while recording.
        if (wifi == null) {
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            wifi =
                wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CydaTro:record")
                    .apply {
                        setReferenceCounted(false)
                        acquire()
                    }
        }
        // A null intent is a sticky restart: run a tick right away.
        if (intent == null) thread(name = "record-resume") { runCatching { core.recordings.tick() } }
        // Sticky: after a kill the system may restart the service with a null intent, which runs
        // the resume tick above.
        return START_STICKY
    }

    override fun onDestroy() {
        // Released separately, so a failure on the wake lock still lets the Wi-Fi lock go.
        runCatching { wake?.release() }
        runCatching { wifi?.release() }
        super.onDestroy()
    }

    private fun notification(titles: List<String>): Notification {
        // The notification names the app by its label.
        val app = applicationInfo.loadLabel(packageManager).toString()
        val nm = getSystemService(NotificationManager::class.java)!!
        // The channel is created once; later calls find it and skip.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Recording", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Shown while $app records a channel"
                    setShowBadge(false)
                },
            )
        }
        val open =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val stop =
            PendingIntent.getService(
                this,
                1,
                Intent(this, RecordService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE,
            )
        // A channel is required for notifications on API 26+; older versions use the deprecated
        // constructor.
        val builder =
            if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL)
            else @Suppress("DEPRECATION") Notification.Builder(this)
        // Title: a count for several shows, the single title for one, a generic phrase for none.
        return builder
            .setSmallIcon(R.drawable.ic_record)
            .setContentTitle(
                if (titles.size > 1) "Recording ${titles.size} shows"
                else "Recording ${titles.firstOrNull() ?: "a show"}",
            )
            .setContentText("$app keeps recording with the screen off.")
            .setContentIntent(open)
            .setOngoing(true) // not user-dismissable — there is work to stop from here
            .setShowWhen(false)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_record),
                    "Stop recording",
                    stop,
                ).build(),
            )
            .build()
    }

    companion object {
        /**
         * One fixed ID, so each start replaces the same notification.
         */
        private const val ID = 7302
        private const val CHANNEL = "recording"
        private const val ACTION_STOP = "app.cydatro.RECORD_STOP"
        private const val EXTRA_TITLES = "titles"

        /** Start requests not yet covered by a delivered onStartCommand; changed under [startLock]
         *  by [start] and [stop]. Lets a stop wait for a start still in flight instead of cancelling it. */
        private val pendingStarts = AtomicInteger(0)
        private val startLock = Any()

        fun start(ctx: Context, titles: List<String>) {
            val intent =
                Intent(ctx, RecordService::class.java)
                    .putStringArrayListExtra(EXTRA_TITLES, ArrayList(titles))
            // The credit is taken before startForegroundService under the lock, so a concurrent
            // stop already sees it.
            synchronized(startLock) {
                if (Build.VERSION.SDK_INT >= 26) {
                    pendingStarts.incrementAndGet()
                    runCatching { ctx.startForegroundService(intent) }
                        .onFailure {
                            // A refused start never delivers its credit; release it here.
                            pendingStarts.updateAndGet { n -> maxOf(0, n - 1) }
                            Log.w("CydaTro", "Recording service could not start", it)
                        }
                } else {
                    // Below API 26 no credit is taken, so stop never waits for these starts.
                    runCatching { ctx.startService(intent) }
                        .onFailure { Log.w("CydaTro", "Recording service could not start", it) }
                }
            }
        }

        fun stop(ctx: Context) {
            // Under startLock: a stop is skipped while a start is still in flight, so it cannot cost
            // that start its promotion.
            synchronized(startLock) {
                // The service keeps running; the pending start decides through countedStart
                // whether it stays up.
                if (pendingStarts.get() > 0) return
                runCatching { ctx.stopService(Intent(ctx, RecordService::class.java)) }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
