/*
 * Launches MainActivity under Robolectric, then uses the application's core to check that the
 * state request is answered and guarded by the token, while the page itself stays open.
 */
package app.cydatro

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launchingMainActivityStartsTheApiAndThePage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val core = (activity.application as CydaTroApp).core

        // The call with no token argument is expected to pass. The same path with a null or wrong
        // token must get 401 below.
        val (code, body) = core.call("GET", "/api/state")
        assertEquals(200, code)
        val state = JSONObject(body)
        for (key in listOf("sources", "settings", "player")) assertTrue(key, state.has(key))
        assertEquals(401, core.call("GET", "/api/state", token = null).first)
        assertEquals(401, core.call("GET", "/api/state", token = "wrong").first)
        // The page itself is served without the token.
        assertEquals(200, core.call("GET", "/", token = null).first)
    }
}
