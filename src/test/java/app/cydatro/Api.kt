package app.cydatro

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

private val caller = Executors.newCachedThreadPool { r -> Thread(r, "api-call").apply { isDaemon = true } }

/**
 * Calls the app's API as the page does and returns the status and the body. The request runs on
 * another thread while this one, the main looper's, keeps the looper going, since routes wait on it.
 */
fun Core.call(method: String, path: String, body: String? = null, token: String? = server.token): Pair<Int, String> {
    val answer = caller.submit<Pair<Int, String>> {
        val c = URL("http://127.0.0.1:${server.listeningPort}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("X-Cydatro-Token", it) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        c.responseCode to (stream?.bufferedReader()?.use { it.readText() } ?: "")
    }
    val deadline = System.currentTimeMillis() + 60_000
    while (!answer.isDone && System.currentTimeMillis() < deadline) idleMain(10)
    return answer.get(1, TimeUnit.SECONDS)
}

/** Runs the main looper for [ms] of its clock, and as long in real time. */
fun idleMain(ms: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    Thread.sleep(ms)
}

/** Runs the main looper until [done] holds, or fails after [seconds]. */
fun waitFor(seconds: Long = 30, what: String = "condition", done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
        idleMain(20)
    }
}
