/*
 * Holds a snapshot of a library refresh and turns it into JSON.
 */
package app.cydatro

import org.json.JSONObject

/** Current state of a library refresh, serialised by [toJson]. */
class RefreshState(
    val busy: Boolean = false,
    val sourceId: Long? = null,
    val sourceName: String? = null,
    val phase: String? = null,
    val message: String? = null,
    val queued: Int = 0,
) {
    /**
     * putOpt skips null values, so unset source, phase and message fields are left out of the
     * JSON; busy and queued are always written.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("busy", busy)
            .putOpt("sourceId", sourceId)
            .putOpt("sourceName", sourceName)
            .putOpt("phase", phase)
            .putOpt("message", message)
            .put("queued", queued)
}
