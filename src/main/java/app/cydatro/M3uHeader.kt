/*
 * Playlist-wide guide URLs and catch-up defaults, filled from #EXTM3U lines during parsing.
 */
package app.cydatro

class M3uHeader {
    val epgUrls = arrayListOf<String>()
    var catchup: String? = null
    var catchupDays: Int = 0
    var catchupSource: String? = null
}
