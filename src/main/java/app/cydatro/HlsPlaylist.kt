package app.cydatro

import java.net.MalformedURLException
import java.net.URL

/**
 * A parsed HLS playlist: the variants of a master playlist or the segments of
 * a media playlist, along with the target duration, the end marker, the
 * encryption flag and the init map.
 */
class HlsPlaylist {
    /**
     * One media segment.
     *
     * [jump] is set when a `#EXT-X-DISCONTINUITY` precedes this segment.
     */
    class Segment(val seq: Long, val url: String, val jump: Boolean)

    /** Resolved URL of the `#EXT-X-MAP` resource when present. */
    var init: String? = null

    /** `#EXT-X-ENDLIST` present: the playlist is complete. */
    var ended: Boolean = false

    /** The last `#EXT-X-KEY` tag named a method other than `METHOD=NONE`. */
    var encrypted: Boolean = false

    /** `#EXT-X-TARGETDURATION` in seconds. */
    var target: Double = 6.0

    /** `#EXT-X-STREAM-INF` rendition list of a master playlist (bandwidth, absolute URI). */
    val variants = ArrayList<Pair<Long, String>>()

    /** Segments of a media playlist in playlist order. */
    val segments = ArrayList<Segment>()

    companion object {
        /**
         * Parse an HLS playlist document, detecting the kind by its tags.
         *
         * Relative URIs resolve against [baseUrl]; URIs that cannot be
         * resolved are skipped.
         */
        @Throws(MalformedURLException::class)
        fun parse(baseUrl: String, text: String): HlsPlaylist {
            val list = HlsPlaylist()
            // A malformed base address throws here, before any line is read; that is the declared
            // MalformedURLException.
            val url = URL(baseUrl)
            fun resolve(raw: String): String? =
                runCatching { URL(url, raw).toString() }.getOrNull()

            // Numbering starts at 0 unless a media-sequence tag sets it; each segment takes the
            // current value and bumps it.
            var seq = 0L
            var jump = false
            var bandwidth = 0L
            // A URI line directly after a stream-inf tag is a variant; any other URI line is a
            // segment.
            var awaitingVariant = false
            for (raw in text.split('\n')) {
                val line = raw.trim()
                if (line.isEmpty()) continue
                if (line[0] != '#') {
                    // An unresolvable URI is dropped without clearing the pending variant or
                    // discontinuity flag, so they carry to the next URI line.
                    val abs = resolve(line) ?: continue
                    if (awaitingVariant) {
                        list.variants.add(Pair(bandwidth, abs))
                    } else {
                        list.segments.add(Segment(seq, abs, jump))
                        seq++
                    }
                    // Both flags apply to one URI only; a discontinuity marks just the segment
                    // right after it.
                    awaitingVariant = false
                    jump = false
                    continue
                }
                when {
                    line == "#EXT-X-DISCONTINUITY" -> jump = true
                    line.startsWith("#EXT-X-MEDIA-SEQUENCE:") ->
                        line.substring("#EXT-X-MEDIA-SEQUENCE:".length).trim().toLongOrNull()?.let { seq = it }
                    line.startsWith("#EXT-X-TARGETDURATION:") ->
                        list.target = line.substring("#EXT-X-TARGETDURATION:".length).trim().toDoubleOrNull() ?: list.target
                    line == "#EXT-X-ENDLIST" -> list.ended = true
                    // Each key tag overwrites the flag, so the last one wins; the check looks
                    // anywhere in the line.
                    line.startsWith("#EXT-X-KEY:") -> list.encrypted = !line.contains("METHOD=NONE")
                    line.startsWith("#EXT-X-MAP:") ->
                        attribute(line, "URI")?.let { list.init = resolve(it) }
                    line.startsWith("#EXT-X-STREAM-INF:") -> {
                        // A missing or non-numeric bandwidth is stored as 0.
                        bandwidth = attribute(line, "BANDWIDTH")?.toLongOrNull() ?: 0
                        awaitingVariant = true
                    }
                }
            }
            return list
        }

        /** Extract `NAME=value` or `NAME="value"` from an HLS tag attribute list. */
        private fun attribute(line: String, name: String): String? {
            val marker = "$name="
            // Takes the first occurrence that starts an attribute, e.g.
            // `AVERAGE-BANDWIDTH=900000,BANDWIDTH=1280000` gives "1280000" for BANDWIDTH.
            var start = line.indexOf(marker)
            while (start > 0 && line[start - 1] != ':' && line[start - 1] != ',') start = line.indexOf(marker, start + 1)
            if (start < 0) return null
            var i = start + marker.length
            if (i < line.length && line[i] == '"') {
                val end = line.indexOf('"', i + 1)
                // An unterminated quoted value yields null.
                if (end < 0) return null
                return line.substring(i + 1, end)
            }
            val end = line.indexOf(',', i)
            return if (end < 0) line.substring(i) else line.substring(i, end)
        }
    }
}
