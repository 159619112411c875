/*
 * Immutable holder of eleven read-only properties; only username, password, epgUrl and userAgent
 * may be null.
 */
package app.cydatro

class CloudLogin(
    val kind: String,
    val name: String,
    val url: String,
    val username: String?,
    val password: String?,
    val epgUrl: String?,
    val epgShift: Int,
    val userAgent: String?,
    val output: String,
    val enabled: Boolean,
    val sort: Int,
)
