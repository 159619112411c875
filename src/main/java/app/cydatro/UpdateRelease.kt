package app.cydatro

/** A published app build available as an update */
data class UpdateRelease(
    val code: Long,
    val name: String,
    val apk: String,
    val sha256: String,
    val size: Long,
    val notes: String,
)
