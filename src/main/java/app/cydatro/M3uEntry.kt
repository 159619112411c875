/*
 * One playlist channel as parsed: stream URL, display name, and optional guide, catch-up and
 * request-header values.
 */
package app.cydatro

class M3uEntry(
    val name: String,
    val url: String,
    val tvgId: String?,
    val logo: String?,
    val group: String?,
    val chno: Int?,
    val catchup: String?,
    val catchupDays: Int,
    val catchupSource: String?,
    val userAgent: String?,
    val referrer: String?
)
