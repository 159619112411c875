/*
 * Turns an Xtream API login answer into an Account, and saves and restores it as JSON. parse reads
 * the server's snake_case fields; toJson writes camelCase keys, and fromStored reads only those
 * keys back, so stored data must come from toJson.
 */
package app.cydatro

import org.json.JSONObject

/**
 * Account details from an Xtream API login answer (`user_info` and `server_info`).
 */
data class Account(
    val auth: Boolean,
    val status: String?,
    val expiresAt: Long?,
    val maxConnections: Int?,
    val activeConnections: Int?,
    val trial: Boolean,
    val timezone: String?,
    val message: String?,
) {
    /**
     * putOpt leaves out null fields rather than storing JSON null, and fromStored reads an absent
     * key back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("auth", auth)
        .putOpt("status", status)
        .putOpt("expiresAt", expiresAt)
        .putOpt("maxConnections", maxConnections)
        .putOpt("activeConnections", activeConnections)
        .put("trial", trial)
        .putOpt("timezone", timezone)
        .putOpt("message", message)

    companion object {
        @Throws(SourceException::class)
        fun parse(root: JSONObject): Account {
            // Without user_info the answer is not Xtream data, so parse throws; server_info is
            // optional.
            val user = root.optJSONObject("user_info")
                ?: throw SourceException("The server did not answer with Xtream API data.")
            val server = root.optJSONObject("server_info")
            // auth and trial are true only when the field reads as 1; any other value or a missing
            // field gives false.
            return Account(
                auth = user.l("auth") == 1L,
                status = user.s("status"),
                // a non-positive expiry date counts as none
                expiresAt = user.l("exp_date")?.takeIf { it > 0 },
                maxConnections = user.l("max_connections")?.toInt(),
                activeConnections = user.l("active_cons")?.toInt(),
                trial = user.l("is_trial") == 1L,
                timezone = server?.s("timezone"),
                message = user.s("message"),
            )
        }

        fun fromStored(json: String?): Account? {
            if (json == null) return null
            // Malformed stored JSON gives null instead of throwing, the same as having nothing
            // stored.
            return runCatching {
                val root = JSONObject(json)
                Account(
                    auth = root.optBoolean("auth"),
                    status = root.s("status"),
                    expiresAt = root.l("expiresAt"),
                    maxConnections = root.l("maxConnections")?.toInt(),
                    activeConnections = root.l("activeConnections")?.toInt(),
                    trial = root.optBoolean("trial"),
                    timezone = root.s("timezone"),
                    message = root.s("message"),
                )
            }.getOrNull()
        }
    }
}
