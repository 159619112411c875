/*
 * Drives recording bookings end to end through core.call against ProviderStub's live streams. It
 * checks the recordings list, its event stream, the files on disk, RecordService and its
 * notification, alarms, the storage choice, booking limits and the adult lock. setUp adds a source
 * for the stub and waits for its channels, so tests can look channels up by external id. tearDown
 * stops all recordings, then delivers every pending service start so RecordService's start count
 * settles. Recordings are told apart by title, and their ids and file paths are read straight from
 * the database.
 */
package app.cydatro

import android.app.AlarmManager
import android.app.Application
import app.cydatro.stubs.ProviderStub
import java.io.File
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** Recordings from the provider stand-in's live transport streams, through the API as the page drives them. */
@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    private lateinit var app: Application
    private lateinit var core: Core
    private lateinit var stub: ProviderStub

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app = activity.application
        core = (app as CydaTroApp).core
        // Port 0 lets the system choose a free port, which listeningPort reports.
        stub = ProviderStub(0).apply { start() }
        val source = JSONObject().put("kind", "xtream").put("url", "http://127.0.0.1:${stub.listeningPort}")
            .put("username", "demo").put("password", "demo123")
        // The body is the assertion message, so a refusal shows its reason.
        val (code, body) = core.call("POST", "/api/sources", source.toString())
        assertEquals(body, 200, code)
        // Waits up to 30 s for channel 301 to exist, so later lookups by external id find it.
        waitFor(30, "channels") { channel("301") != null }
        // Robolectric's StatFs reports an empty disk unless told otherwise.
        ShadowStatFs.registerStats(storage().getString("path"), 1_000_000, 500_000, 500_000)
    }

    @After
    fun tearDown() {
        // Stopping first means any service starts this causes are drained below as well.
        core.recordings.stopAll()
        // Starts the system would still deliver; each settles the service's count of starts in flight.
        generateSequence { shadowOf(app).nextStartedService }.forEach {
            Robolectric.buildService(RecordService::class.java, it).create().startCommand(0, 9)
        }
        stub.stop()
    }

    private fun channel(ext: String) =
        core.db.read { c -> c.long("SELECT id FROM channels WHERE ext_id = ?1", ext) }

    private fun storage() = JSONObject(core.call("GET", "/api/recordings/storage").second)

    /**
     * start is left out when null, and such a booking records at once. Times are epoch seconds,
     * like now().
     */
    private fun book(ext: String, title: String, end: Long, start: Long? = null): Pair<Int, String> =
        core.call("POST", "/api/recordings",
            JSONObject().put("channelId", channel(ext)).put("title", title).put("end", end).putOpt("start", start).toString())

    /** The list entry of [title]; the list's id keys are blank, so entries are told apart by title. */
    private fun listed(title: String): JSONObject? {
        val list = JSONArray(core.call("GET", "/api/recordings").second)
        return (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.getString("title") == title }
    }

    /**
     * The !! holds because every caller books the title first.
     */
    private fun id(title: String) = core.db.read { c -> c.long("SELECT id FROM recordings WHERE title = ?1", title) }!!

    private fun file(title: String) = core.db.read { c -> c.text("SELECT file FROM recordings WHERE title = ?1", title) }

    /**
     * A recording counts as running only once the list shows it recording with some bytes written.
     */
    private fun recording(title: String, seconds: Long = 30) =
        waitFor(seconds, "$title recording") { listed(title)?.let { it.getString("state") == "recording" && it.getLong("size") > 0 } == true }

    /** Starts the service with what the app sent it, as the system would; returns the service. */
    private fun deliverServiceStart(): RecordService {
        // nextStartedService takes the oldest pending start, and the check makes sure it was meant
        // for RecordService.
        val intent = shadowOf(app).nextStartedService
        assertEquals(RecordService::class.java.name, intent.component!!.className)
        // create and startCommand run onCreate and onStartCommand, as the system would.
        return Robolectric.buildService(RecordService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** A recording of [title] a few seconds long, stopped from the API. */
    private fun finished(title: String): Long {
        // Booked with no start and an end a minute ahead, so it records at once.
        assertEquals(200, book("101", title, now() + 60).first)
        recording(title)
        // Gives the recording more time before it is stopped.
        idleMain(1500)
        assertEquals(200, core.call("POST", "/api/recordings/${id(title)}/stop").first)
        // Delivers the RecordService start still pending from the booking.
        deliverServiceStart()
        return id(title)
    }

    @Test
    fun bookingNowRecordsGrowingFileShownInListAndEventsUntilStoppedFromTheApi() {
        // The page's event stream, read as it arrives.
        val events = LinkedBlockingQueue<String>()
        // A daemon thread holds the event stream open for the whole test. It queues every line
        // after an "event: recordings" line until another event line arrives.
        thread(isDaemon = true) {
            var type = ""
            URL("http://127.0.0.1:${core.server.listeningPort}/api/events?token=${core.server.token}").openStream()
                .bufferedReader().forEachLine { if (it.startsWith("event: ")) type = it else if (type == "event: recordings") events.put(it) }
        }
        val (code, body) = book("101", "Briefing", now() + 120)
        assertEquals(body, 200, code)
        recording("Briefing")

        // The foreground service shows the recording with its Stop action.
        val service = deliverServiceStart()
        // lastForegroundNotification is what the service passed to startForeground.
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("Recording Briefing", shown.extras.getString("android.title"))
        assertEquals("Stop recording", shown.actions.single().title)

        val first = listed("Briefing")!!.getLong("size")
        // Both the file and the listed size must pass the first size, so the list follows the file
        // as it grows.
        waitFor(20, "growth") { File(file("Briefing")!!).length() > first && listed("Briefing")!!.getLong("size") > first }
        // The heartbeat publishes size and seconds every five seconds.
        waitFor(20, "event") {
            // Drains what has arrived so far and accepts any data line whose array holds an entry
            // with positive size and secs.
            generateSequence { events.poll() }.any { line ->
                line.startsWith("data: ") && JSONArray(line.removePrefix("data: ")).let { a -> (0 until a.length()).any { a.getJSONObject(it).run { getLong("size") > 0 && getDouble("secs") > 0 } } }
            }
        }

        val stop = core.call("POST", "/api/recordings/${id("Briefing")}/stop")
        assertEquals(stop.second, 200, stop.first)
        // The state is read right after the call, so the stop must be complete when the call
        // returns.
        val done = listed("Briefing")!!
        assertEquals("done", done.getString("state"))
        // Once stopped, the listed size equals the file's length.
        assertEquals(File(file("Briefing")!!).length(), done.getLong("size"))
        // Stopping early ends the booking at the moment it stopped.
        assertTrue(core.db.read { c -> c.long("SELECT stop FROM recordings WHERE title = ?1", "Briefing") }!! <= now())
        assertFalse(core.recordings.recordingNow)
        // The service stops asynchronously, so this waits until Robolectric records the stop.
        waitFor(5, "the service to be stopped") { shadowOf(app).nextStoppedService?.component?.className == RecordService::class.java.name }
        // A finished recording can't be stopped again: 404.
        assertEquals(404, core.call("POST", "/api/recordings/${id("Briefing")}/stop").first)
    }

    @Test
    fun bookingAMinuteAheadIsStartedByTheAlarm() {
        // A start a minute ahead leaves the booking scheduled and sets an alarm instead of
        // recording.
        val start = now() + 60
        assertEquals(200, book("102", "Later", start + 60, start).first)
        assertEquals("scheduled", listed("Later")!!.getString("state"))
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = am.peekNextScheduledAlarm()!!
        // The alarm time is in milliseconds, while start is in seconds.
        assertEquals(start * 1000, alarm.triggerAtTime)
        // The alarm's PendingIntent targets the RecordAlarm receiver.
        assertEquals(RecordAlarm::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // The test waits out the real minute, then fires the alarm itself.
        waitFor(70, "the booked start") { now() >= start }
        am.fireAlarm(alarm)
        recording("Later")
    }

    @Test
    fun theNotificationStopActionStopsTheRecording() {
        assertEquals(200, book("201", "Match", now() + 120).first)
        recording("Match")
        // The notification's only action holds a PendingIntent whose saved intent is the stop
        // request.
        val stop = deliverServiceStart().let { shadowOf(it).lastForegroundNotification.actions.single().actionIntent }

        // That intent goes to a freshly built RecordService, not the instance that posted the
        // notification, and still stops the recording.
        Robolectric.buildService(RecordService::class.java, shadowOf(stop).savedIntent).create().startCommand(0, 2)
        waitFor(10, "stopped") { listed("Match")!!.getString("state") == "done" }
        assertTrue(listed("Match")!!.getLong("size") > 0)
    }

    @Test
    fun theStopTimeEndsARecordingByItself() {
        // Stops four seconds from now with no start given: it records at once and must end by
        // itself.
        assertEquals(200, book("203", "Short", now() + 4).first)
        recording("Short")
        waitFor(15, "the stop time") { listed("Short")!!.getString("state") == "done" }
        val done = listed("Short")!!
        assertTrue(done.getLong("size") > 0)
        // No note, so reaching the stop time counts as a normal finish.
        assertTrue(done.isNull("note"))
        assertEquals(done.getLong("size"), File(file("Short")!!).length())
    }

    @Test
    fun playingAFinishedRecordingReadsItsFile() {
        val id = finished("Kept")
        val (code, body) = core.call("POST", "/api/player/play", JSONObject().put("kind", "recording").put("id", id).toString())
        assertEquals(body, 200, code)
        // duration turns positive once the player has opened the file.
        waitFor(20, "the player to read the file") { JSONObject(core.player.snapshotJson()).optDouble("duration") > 0 }
        val item = JSONObject(core.player.snapshotJson()).getJSONObject("item")
        assertEquals("recording", item.getString("kind"))
        assertEquals("Kept", item.getString("title"))
    }

    @Test
    fun deletingARecordingStopsItsPlaybackAndRemovesTheFile() {
        val id = finished("Gone")
        val path = file("Gone")!!
        assertEquals(200, core.call("POST", "/api/player/play", JSONObject().put("kind", "recording").put("id", id).toString()).first)

        assertEquals(200, core.call("DELETE", "/api/recordings/$id").first)
        // Deleting the recording that is playing also clears the player's item.
        assertNull(JSONObject(core.player.snapshotJson()).optJSONObject("item"))
        assertNull(listed("Gone"))
        assertFalse(File(path).exists())
        // The row is already gone, so a second delete is 404.
        assertEquals(404, core.call("DELETE", "/api/recordings/$id").first)
    }

    @Test
    fun choosingTheStorageSendsNewRecordingsThere() {
        // Robolectric offers one volume. A volume is picked by its index, under the key the page uses.
        val path = storage().getString("path")
        val picked = JSONObject(core.call("POST", "/api/recordings/storage", JSONObject().put("", "0").toString()).second)
        // The answer lists the volumes and marks the chosen one current.
        assertTrue(picked.getJSONArray("volumes").getJSONObject(0).getBoolean("current"))
        // The choice is stored as the volume's path under the recordFolder setting.
        assertEquals(path, core.db.read { c -> c.text("SELECT value FROM settings WHERE key = 'recordFolder'") })
        // Index 7 names no volume, so it is refused with 400.
        assertEquals(400, core.call("POST", "/api/recordings/storage", JSONObject().put("", "7").toString()).first)

        finished("Elsewhere")
        // The new file lands directly in the chosen folder.
        assertEquals(path, File(file("Elsewhere")!!).parent)
    }

    @Test
    fun overlapsAndTheAccountsConnectionLimitRefuseBookings() {
        // Every booking here is at least an hour ahead, so none starts during the test.
        val at = now() + 3600
        assertEquals(200, book("101", "A", at + 1800, at).first)
        // Same channel, from 600 s to 900 s into A: refused as an overlap.
        val same = book("101", "A again", at + 900, at + 600)
        assertEquals(400, same.first)
        assertTrue(same.second, same.second.contains("already being recorded"))
        // Another channel at the same time is accepted and takes the second connection.
        assertEquals(200, book("102", "B", at + 1800, at).first)
        // The provider's account allows two connections.
        val third = book("103", "C", at + 1200, at + 600)
        // C overlaps both A and B between 600 s and 1200 s, so it would need a third connection.
        assertEquals(400, third.first)
        assertTrue(third.second, third.second.contains("Your line allows 2 streams at once"))
        // One that begins where the others end takes no connection from them.
        assertEquals(200, book("103", "D", at + 3600, at + 1800).first)
    }

    @Test
    fun pastAndOverlongBookingsAreRefusedAndMissedOnesExpire() {
        // A window wholly in the past is refused, and so is a stop 25 hours away.
        assertTrue(book("101", "Past", now() - 10, now() - 100).second.contains("That time has already passed."))
        assertTrue(book("101", "Long", now() + 25 * 3600).second.contains("at most 24 hours"))

        // Starts a second from now and relies on an alarm that nothing fires here, so the window
        // passes with nothing recorded.
        assertEquals(200, book("104", "Missed", now() + 2, now() + 1).first)
        waitFor(10, "the booking to pass") { now() > core.db.read { c -> c.long("SELECT stop FROM recordings WHERE title = 'Missed'") }!! }
        // tick is what marks a booking whose stop has passed without recording as failed.
        core.recordings.tick()
        val missed = listed("Missed")!!
        assertEquals("failed", missed.getString("state"))
        assertTrue(missed.getString("note").endsWith(" wasn't running when this was on."))
    }

    @Test
    fun theAdultLockRefusesAndHidesAdultRecordings() {
        // Lounge is booked before any PIN exists and lies an hour ahead, so it stays scheduled.
        assertEquals(200, book("301", "Lounge", now() + 7200, now() + 3600).first)
        // Once a PIN is set, adult content is locked.
        assertEquals(200, core.call("POST", "/api/adult/pin", JSONObject().put("pin", "1234").toString()).first)

        val refused = book("302", "Velvet", now() + 7200, now() + 3600)
        assertEquals(400, refused.first)
        assertTrue(refused.second.contains("Adult content is locked"))
        // While locked, the earlier adult booking is hidden from the list, and deleting it answers
        // 404.
        assertNull(listed("Lounge"))
        assertEquals(404, core.call("DELETE", "/api/recordings/${id("Lounge")}").first)

        // Unlocking with the PIN brings the booking back, still scheduled.
        assertEquals(200, core.call("POST", "/api/adult/unlock", JSONObject().put("pin", "1234").toString()).first)
        assertEquals("scheduled", listed("Lounge")!!.getString("state"))
    }
}
