/*
 * Starts the main activity under Robolectric, takes the port of the app core's embedded server and
 * fetches the page, its script and its stylesheet over loopback HTTP. It checks each content type
 * and the Content-Security-Policy header on the page. It also checks that an extensionless path
 * answers 200 with the same HTML as the root, and that an unknown file gives 404.
 */
package app.cydatro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PageTest {
    @Test
    fun pageScriptAndStyleAreServedWithTheirTypesAndTheCsp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val port = (activity.application as CydaTroApp).core.server.listeningPort
        // Reading responseCode makes the connection send its request at once, so each call hands
        // back a connection whose status and headers are already in.
        fun get(path: String) = (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection)
            .also { it.responseCode }

        val page = get("/")
        assertEquals("text/html; charset=utf-8", page.contentType)
        assertTrue(page.getHeaderField("Content-Security-Policy").contains("script-src 'self'"))
        val html = page.inputStream.bufferedReader().readText()
        assertTrue(html.contains("app.js") && html.contains("style.css"))
        assertEquals("text/javascript; charset=utf-8", get("/app.js").contentType)
        assertEquals("text/css; charset=utf-8", get("/style.css").contentType)
        // A path without an extension is a page route; a missing file is not.
        val route = get("/live/news")
        assertEquals(200, route.responseCode)
        assertEquals(html, route.inputStream.bufferedReader().readText())
        assertEquals(404, get("/missing.js").responseCode)
    }
}
