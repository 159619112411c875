package app.cydatro

import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.util.concurrent.RunnableFuture
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The phone set-up and typing pages open on the device's site-local address. No machine here has
 * one, so these run inside the network namespace that `.ci/lan` makes (`.ci/lan mvn -o test
 * -Dtest=RemotePagesTest`), as CI does.
 */
@RunWith(RobolectricTestRunner::class)
class RemotePagesTest {
    private val core = (Robolectric.buildActivity(MainActivity::class.java).setup().get().application as CydaTroApp).core
    private val events = core.hub.subscribe()

    /** The address the pages pick: IPv4, site-local, on an interface that is up. */
    private val lan = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }.firstOrNull { it is Inet4Address && it.isSiteLocalAddress }?.hostAddress

    @After fun stop() {
        core.remoteSetup.stop(null)
        core.remoteType.stop()
    }

    /** A phone's browser: opens [url], or posts [form] to it. */
    private fun phone(url: String, form: String? = null): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.setRequestProperty("Connection", "close") // one request a connection, so each one counts once
        if (form != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.outputStream.use { it.write(form.toByteArray()) }
        }
        return c.responseCode to ((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() })
    }

    private fun typingPage() = JSONObject(core.call("POST", "/api/remote-type/start").second)

    @Test fun setUpPageStopsAtTheHandoffKeys() {
        assumeTrue("needs a site-local address: run under .ci/lan", lan != null)
        // cloud.json is shipped, so start asks CloudSync.newHandoffKeys() for the code, and its blank
        // algorithm name (CloudSync.kt:351) throws before any page opens.
        val (status, body) = core.call("POST", "/api/remote-setup/start")
        assertEquals(500, status)
        assertEquals("Unexpected error:  KeyPairGenerator not available", JSONObject(body).getString("error"))
        listOf(7878, 7879).forEach { assertThrows(ConnectException::class.java) { phone("http://$lan:$it/") } }
        assertFalse(events.any { it.startsWith("event: remoteSetup\n") })
        assertEquals(200, core.call("POST", "/api/remote-setup/stop").first)
    }

    @Test fun typingPageOpensOnTheLanButNoPathMatchesItsCode() {
        assumeTrue("needs a site-local address: run under .ci/lan", lan != null)
        val session = typingPage()
        val url = session.getString("url")
        assertTrue(url, Regex("http://$lan:\\d+/${session.getString("code")}").matches(url))
        // The path is split on charArrayOf() (RemoteType.kt:101), so "/CODE" stays whole and never
        // equals the code: the phone gets the not-found page and its text (sent under the blank
        // name RemoteType.kt:128 reads) never reaches the TV.
        val (status, page) = phone(url)
        assertEquals(404, status)
        assertTrue(page.contains("<h2>Not found</h2>"))
        assertEquals(404, phone("$url/text", "=hello").first)
        assertFalse(events.any { it.startsWith("event: remoteText\n") })
        assertEquals(200, core.call("POST", "/api/remote-type/stop").first)
        assertThrows(ConnectException::class.java) { phone(url) }
    }

    @Test fun twentyWrongCodesCloseTheTypingPage() {
        assumeTrue("needs a site-local address: run under .ci/lan", lan != null)
        val first = typingPage()
        val wrong = first.getString("url").substringBeforeLast('/') + "/WRONG234"
        repeat(19) { assertEquals(404, phone(wrong).first) }
        // The twentieth closes the page, which may go before its answer does.
        runCatching { phone(wrong) }
        waitFor(5, "the page to close") { runCatching { phone(wrong) }.exceptionOrNull() is ConnectException }
        assertNotEquals(first.getString("code"), typingPage().getString("code"))
    }

    @Test fun theTypingSessionIsKeptForFifteenMinutesThenThePageCloses() {
        assumeTrue("needs a site-local address: run under .ci/lan", lan != null)
        val first = typingPage()
        assertEquals(first.toString(), typingPage().toString())
        assertEquals((now() + 900).toDouble(), first.getLong("expiresAt").toDouble(), 2.0)
        val expiry = RemoteType::class.java.getDeclaredField("expiry").apply { isAccessible = true }.get(core.remoteType) as ScheduledFuture<*>
        assertEquals(900.0, expiry.getDelay(TimeUnit.SECONDS).toDouble(), 2.0)
        (expiry as RunnableFuture<*>).run() // the fifteen minutes are up
        assertThrows(ConnectException::class.java) { phone(first.getString("url")) }
        assertNotEquals(first.getString("code"), typingPage().getString("code"))
    }
}
