/*
 * Runs Updater against a local UpdateFeedStub, which each test starts and stop() closes
 * afterwards. A clean check offers code 2 at 96 KiB. Install then downloads it into the cache as
 * TvPal-2.apk and removes the older TvPal-1.apk. It opens one package installer session and
 * publishes an "update" event carrying "ready" on the EventHub, and later() brings the state back
 * to idle. Each fault name passed to the feed ("host", "checksum", "size") must instead end in its
 * own error text. After a checksum failure, neither the file nor an installer session may remain.
 */
package app.cydatro

import app.cydatro.stubs.UpdateFeedStub
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Nullable and set by whichever test starts a feed, so stop() after every test closes it and
     * does nothing when none was started.
     */
    private var feed: UpdateFeedStub? = null

    // The feed address in www/update.json names the stand-in's fixed port.
    private fun updater(fault: String = ""): Updater {
        // Updater gets a fresh EventHub here because these tests never read its events.
        feed = UpdateFeedStub(fault = fault).also { it.start() }
        return Updater(ctx.applicationContext, EventHub())
    }

    @After fun stop() { feed?.stop() }

    @Test fun checkOffersAndInstallHandsOverThenLaterHides() {
        val hub = EventHub()
        val events = hub.subscribe()
        // Started here instead of through updater(), which would give Updater a hub that nothing
        // had subscribed to.
        feed = UpdateFeedStub().also { it.start() }
        val updater = Updater(ctx.applicationContext, hub)
        val offered = JSONObject(updater.checkNow())
        assertEquals("available", offered.getString("status"))
        assertEquals(2L, offered.getLong("code"))
        assertEquals(96 * 1024L, offered.getLong("size"))
        // A leftover download of code 1, which a successful install must delete.
        File(ctx.cacheDir, "TvPal-1.apk").writeText("old")

        assertEquals("ready", JSONObject(updater.install()).getString("status"))
        assertEquals(96 * 1024L, File(ctx.cacheDir, "TvPal-2.apk").length())
        assertFalse(File(ctx.cacheDir, "TvPal-1.apk").exists())
        assertEquals(1, ctx.packageManager.packageInstaller.allSessions.size)
        assertTrue(events.any { it.startsWith("event: update\n") && "\"ready\"" in it })

        updater.later()
        assertEquals("idle", JSONObject(updater.checkNow()).getString("status"))
    }

    @Test fun linkToAnotherHostIsRefused() {
        val state = JSONObject(updater("host").checkNow())
        assertEquals("error", state.getString("status"))
        assertEquals("The update's download link points to another site.", state.getString("error"))
    }

    @Test fun badChecksumDeletesTheDownload() {
        val updater = updater("checksum")
        updater.checkNow()
        assertEquals("The download does not match its checksum.", JSONObject(updater.install()).getString("error"))
        assertFalse(File(ctx.cacheDir, "TvPal-2.apk").exists())
        assertTrue(ctx.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test fun downloadLongerThanAnnouncedStops() {
        val updater = updater("size")
        updater.checkNow()
        assertEquals("The download is larger than announced.", JSONObject(updater.install()).getString("error"))
    }
}
