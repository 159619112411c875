// Stand-in for the cloud service that CloudSync calls (www/cloud.json points here): its auth routes
// (/auth/v1/signup, /auth/v1/token with the password and refresh_token grants, /auth/v1/logout,
// /auth/v1/verify), the table read /rest/v1/playpal_sync, the save function /rest/v1/rpc/playpal_save
// and the TV-login function /functions/v1/playpal-tv-login. Accounts, sessions and one sealed row per
// account are kept in memory. Addresses containing "unconfirmed" wait for an email confirmation.
package app.cydatro.stubs

import fi.iki.elonen.NanoHTTPD
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CloudStub(port: Int = PORT) : NanoHTTPD("127.0.0.1", port) {
    private class User(val id: String, val email: String, val password: String, val confirmed: Boolean)
    private class Session(val user: User, val access: String, val refresh: String, val until: Long)
    private class Row(val rev: Long, val kdf: JSONObject, val data: String)

    private val users = HashMap<String, User>()
    private val sessions = ArrayList<Session>()
    private val rows = HashMap<String, Row>()
    private val failures = HashMap<String, MutableList<Long>>()
    private val links = HashMap<String, User>()

    /** The sealed document stored for [email], as the save function received it. */
    fun sealedData(email: String): String? = synchronized(this) {
        users[email.lowercase()]?.let { rows[it.id]?.data }
    }

    override fun serve(session: IHTTPSession): Response = synchronized(this) {
        if (session.headers["apikey"] != KEY) return json(Response.Status.UNAUTHORIZED, JSONObject().put("message", "Invalid API key").toString())
        val body = body(session)
        val post = session.method == Method.POST
        val bearer = session.headers["authorization"]?.removePrefix("Bearer ")
        when {
            post && session.uri == "/auth/v1/signup" -> signUp(body)
            post && session.uri == "/auth/v1/token" -> when (session.parameters["grant_type"]?.firstOrNull()) {
                "password" -> password(body)
                "refresh_token" -> refresh(body)
                else -> error(Response.Status.BAD_REQUEST, "unsupported_grant_type", "Unsupported grant type")
            }
            post && session.uri == "/auth/v1/logout" -> {
                // Logging out, like a refresh, removes the session here, so its access token is
                // refused at once. The hosted auth service's JWT access tokens keep working until
                // their expires_at.
                sessions.removeAll { it.access == bearer }
                newFixedLengthResponse(Response.Status.NO_CONTENT, null, "")
            }
            post && session.uri == "/auth/v1/verify" -> {
                val user = links[body.optString("token_hash")]?.takeIf { body.optString("type") == "magiclink" }
                    ?: return error(Response.Status.FORBIDDEN, "otp_expired", "Token has expired or is invalid")
                links.remove(body.optString("token_hash"))
                json(Response.Status.OK, session(user).toString())
            }
            else -> {
                val user = sessions.firstOrNull { it.access == bearer && it.until > now() }?.user
                    ?: return json(Response.Status.UNAUTHORIZED, JSONObject().put("code", "PGRST301").put("message", "JWT expired").toString())
                when {
                    !post && session.uri == "/rest/v1/playpal_sync" ->
                        select(rows[user.id], session.parameters["select"]?.firstOrNull() ?: "rev,kdf,data")
                    post && session.uri == "/rest/v1/rpc/playpal_save" -> save(user, body)
                    post && session.uri == "/functions/v1/playpal-tv-login" -> {
                        val hash = UUID.randomUUID().toString()
                        links[hash] = user
                        json(Response.Status.OK, JSONObject().put("token_hash", hash).put("type", "magiclink").toString())
                    }
                    else -> json(Response.Status.NOT_FOUND, JSONObject().put("message", "Not found").toString())
                }
            }
        }
    }

    private fun signUp(body: JSONObject): Response {
        val email = body.optString("email").trim().lowercase()
        if (!email.contains('@')) return error(Response.Status.BAD_REQUEST, "validation_failed", "Unable to validate email address: invalid format")
        if (users.containsKey(email)) return error(Response.Status.BAD_REQUEST, "user_already_exists", "User already registered")
        val user = User(UUID.randomUUID().toString(), email, body.optString("password"), !email.contains("unconfirmed"))
        users[email] = user
        // An address that still needs confirming gets its user back without a session.
        return json(Response.Status.OK, (if (user.confirmed) session(user) else user(user)).toString())
    }

    private fun password(body: JSONObject): Response {
        val email = body.optString("email").trim().lowercase()
        val recent = failures.getOrPut(email) { ArrayList() }.apply { removeAll { it < now() - 60 } }
        if (recent.size >= TRIES) return error(Response.Status.TOO_MANY_REQUESTS, "over_request_rate_limit", "Request rate limit reached")
        val user = users[email]
        if (user == null || user.password != body.optString("password")) {
            recent.add(now())
            return error(Response.Status.BAD_REQUEST, "invalid_credentials", "Invalid login credentials")
        }
        if (!user.confirmed) return error(Response.Status.BAD_REQUEST, "email_not_confirmed", "Email not confirmed")
        return json(Response.Status.OK, session(user).toString())
    }

    private fun refresh(body: JSONObject): Response {
        val old = sessions.firstOrNull { it.refresh == body.optString("refresh_token") }
            ?: return error(Response.Status.BAD_REQUEST, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        sessions.remove(old)
        return json(Response.Status.OK, session(old.user).toString())
    }

    private fun select(row: Row?, columns: String): Response {
        val out = JSONArray()
        if (row != null) {
            // Each asked-for column goes under the name CloudSync reads it by. rev and kdf are both
            // read under "", so when both are asked for, the later one (kdf) holds that name.
            val item = JSONObject()
            columns.split(',').forEach { column ->
                when (column) {
                    "rev" -> item.put("", row.rev)
                    "kdf" -> item.put("", row.kdf)
                    "data" -> item.put("data", row.data)
                }
            }
            out.put(item)
        }
        return json(Response.Status.OK, out.toString())
    }

    // Stores a new revision only when the caller saw the current one; otherwise answers null.
    private fun save(user: User, body: JSONObject): Response {
        val current = rows[user.id]?.rev ?: 0L
        if (body.optLong("expected_rev", -1) != current) return json(Response.Status.OK, "null")
        val kdf = body.optJSONObject("")
        val data = body.optString("new_data")
        if (kdf == null || data.isEmpty()) return json(Response.Status.BAD_REQUEST, JSONObject().put("message", "kdf and new_data are required").toString())
        rows[user.id] = Row(current + 1, kdf, data)
        return json(Response.Status.OK, (current + 1).toString())
    }

    private fun session(user: User): JSONObject {
        val s = Session(user, UUID.randomUUID().toString(), UUID.randomUUID().toString(), now() + LIFETIME)
        sessions.add(s)
        return JSONObject()
            .put("access_token", s.access)
            .put("token_type", "bearer")
            .put("expires_in", LIFETIME)
            .put("expires_at", s.until)
            .put("refresh_token", s.refresh)
            .put("user", user(user))
    }

    // CloudSync reads the user's id under "".
    private fun user(user: User) = JSONObject().put("", user.id).put("email", user.email)

    private fun error(status: Response.Status, code: String, message: String) =
        json(status, JSONObject().put("code", status.requestStatus).put("error_code", code).put("msg", message).toString())

    private fun json(status: Response.Status, text: String) = newFixedLengthResponse(status, "application/json", text)

    private fun body(session: IHTTPSession): JSONObject {
        // A body sent without a Content-Length header, such as a chunked one, is read as empty
        // here, so the request behaves as if it carried no fields. An ordinary HTTP server would
        // read the chunks.
        val length = session.headers["content-length"]?.toIntOrNull() ?: 0
        val bytes = ByteArray(length.coerceAtLeast(0))
        var read = 0
        while (read < bytes.size) {
            val n = session.inputStream.read(bytes, read, bytes.size - read)
            if (n < 0) break
            read += n
        }
        return runCatching { JSONObject(String(bytes, 0, read, Charsets.UTF_8)) }.getOrDefault(JSONObject())
    }

    private fun now() = System.currentTimeMillis() / 1000

    companion object {
        const val PORT = 8781
        /** The key in www/cloud.json, sent as the apikey header. */
        const val KEY = "cydatro-local-cloud-key"
        private const val LIFETIME = 3600L
        private const val TRIES = 5
    }
}
