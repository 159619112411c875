// Stand-in for Google's Cloud Translation API (v2), which CaptionTranslator calls: it cannot
// translate, so each line comes back marked with the target language, e.g. "[de] text".
package app.cydatro.stubs

import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject

/** Answers /language/translate/v2 (GET or form POST) for the API key [key] only. */
class TranslateStub(port: Int = PORT, private val key: String = KEY) : NanoHTTPD("127.0.0.1", port) {
    override fun serve(session: IHTTPSession): Response {
        if (session.uri != "/language/translate/v2") return error(Response.Status.NOT_FOUND, 404, "Not found", "NOT_FOUND")
        // A form body's fields join the query's in parameters.
        if (session.method == Method.POST) session.parseBody(HashMap())
        val p = session.parameters
        if (p["key"]?.firstOrNull() != key)
            return error(Response.Status.BAD_REQUEST, 400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT")
        val target = p["target"]?.firstOrNull()
            ?: return error(Response.Status.BAD_REQUEST, 400, "Missing required field target.", "INVALID_ARGUMENT")
        val out = JSONArray()
        for (q in p["q"].orEmpty()) out.put(JSONObject().put("translatedText", "[$target] $q"))
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8",
            JSONObject().put("data", JSONObject().put("translations", out)).toString())
    }

    private fun error(status: Response.Status, code: Int, message: String, reason: String): Response =
        newFixedLengthResponse(status, "application/json; charset=UTF-8", JSONObject().put("error", JSONObject()
            .put("code", code)
            .put("message", message)
            .put("errors", JSONArray().put(JSONObject().put("message", message).put("domain", "global").put("reason", "badRequest")))
            .put("status", reason)).toString())

    companion object {
        const val PORT = 8783
        const val KEY = "stand-in-key"
    }
}
