package app.cydatro

/** Public source shape. */
class SourceRecord(
    val id: Long, val name: String, val kind: String, val url: String,
    val username: String?, val password: String?,
    val epgUrl: String?, val epgUrlsAuto: List<String>, val epgShift: Int,
    val userAgent: String?, val output: String, val enabled: Boolean,
    val refreshedAt: Long?, val epgRefreshedAt: Long?, val status: String?, val statusMessage: String?,
    val accountJson: String?, val countsJson: String?, val active: Boolean = false,
)
