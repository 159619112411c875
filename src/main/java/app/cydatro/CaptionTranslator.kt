package app.cydatro

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * Translates caption lines through Google's Cloud Translation (v2) off the main thread and keeps
 * the answers per target language. [onChange] runs on the worker thread when new text or a new
 * error arrives.
 */
class CaptionTranslator(@Suppress("UNUSED_PARAMETER") ctx: Context, private val onChange: () -> Unit) {
    // The system property points the requests at another service, such as a stand-in.
    private val endpoint = System.getProperty("cydatro.translateUrl") ?: GOOGLE

    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "cydatro-translate").apply { isDaemon = true }
    }
    // Both maps are keyed by target language, then by the original line; guarded by lock.
    private val lock = Any()
    private val done = HashMap<String, HashMap<String, String>>()
    private val sent = HashMap<String, HashSet<String>>()

    /** The service's message for the last failed request, kept until a request succeeds or asks for another language or key. */
    @Volatile var error: String? = null
        private set
    // The language and key of the last answer: an error belongs to them.
    @Volatile private var answered: Pair<String, String>? = null

    /** Sends the lines not yet translated to [to] or on their way, in one request. */
    fun request(to: String, key: String, lines: List<String>) {
        if (answered != Pair(to, key)) error = null
        val fresh = synchronized(lock) {
            val have = done.getOrPut(to) { HashMap() }
            val busy = sent.getOrPut(to) { HashSet() }
            lines.distinct().filter { it !in have && it !in busy }.also { busy.addAll(it) }
        }
        if (fresh.isNotEmpty()) worker.execute { translate(to, key, fresh) }
    }

    fun get(to: String, line: String): String? = synchronized(lock) { done[to]?.get(line) }

    private fun translate(to: String, key: String, lines: List<String>) {
        var texts: List<String> = emptyList()
        val message = try {
            texts = send(to, key, lines)
            null
        } catch (e: SourceException) {
            e.message
        } catch (e: JSONException) {
            "The translation service sent an unreadable answer."
        } catch (e: IOException) {
            "Can't reach the translation service: ${e.message}"
        }
        synchronized(lock) {
            sent[to]?.removeAll(lines.toSet())
            if (message == null) done.getOrPut(to) { HashMap() }.putAll(lines.zip(texts))
        }
        val before = error
        answered = Pair(to, key)
        error = message
        if (message == null || message != before) onChange()
    }

    private fun send(to: String, key: String, lines: List<String>): List<String> {
        val form = buildString {
            append("target=").append(Http.esc(to)).append("&format=text")
            for (line in lines) append("&q=").append(Http.esc(line))
        }
        val c = URL("$endpoint?key=${Http.esc(key)}").openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.connectTimeout = 15000
            c.readTimeout = 30000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            c.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            val text = (if (code >= 400) c.errorStream else c.inputStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            if (code >= 400) {
                // The service explains a refusal in error.message.
                val said = runCatching { JSONObject(text).getJSONObject("error").getString("message") }.getOrNull()
                throw SourceException(said ?: "The translation service answered HTTP $code.")
            }
            val list = JSONObject(text).getJSONObject("data").getJSONArray("translations")
            return List(lines.size) { list.getJSONObject(it).getString("translatedText") }
        } finally {
            c.disconnect()
        }
    }

    private companion object {
        const val GOOGLE = "https://translation.googleapis.com/language/translate/v2"
    }
}
