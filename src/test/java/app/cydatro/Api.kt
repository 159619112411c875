package app.cydatro

import java.net.HttpURLConnection
import java.net.URL

/** Calls the app's API as the page does; returns the status and the body. */
fun Core.call(method: String, path: String, body: String? = null, token: String? = server.token): Pair<Int, String> {
    val c = URL("http://127.0.0.1:${server.listeningPort}$path").openConnection() as HttpURLConnection
    c.requestMethod = method
    token?.let { c.setRequestProperty("X-Cydatro-Token", it) }
    if (body != null) {
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
    }
    val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
    return c.responseCode to (stream?.bufferedReader()?.use { it.readText() } ?: "")
}
