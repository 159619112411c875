package app.cydatro

/**
 * 512 * 1024 * 1024 = 536,870,912 bytes.
 */
private const val MIN_FREE_BYTES = 512L * 1024 * 1024

private const val STALL_MS = 20_000

private const val MAX_HOURS = 24

private const val UNKNOWN_LINE_LIMIT = 6

private const val FOLDER_KEY = "recordFolder"
private const val COLUMNS =
    "SELECT r.id, r.source_id, r.channel_ext, r.channel_name, r.logo, r.title, " +
        "r.start, r.stop, r.state, r.file, r.size, r.secs, r.note, r.adult " +
        "FROM recordings r "

private const val TS_PACKET = 188

// Byte offset of a plausible MPEG-TS packet boundary (0x47 sync every 188 bytes) within the first len
// bytes, or -1 if none was seen. Requiring the sync byte at pos, pos+188 and pos+2*188 rules out a
// single coincidental 0x47.
fun findSync(b: ByteArray, len: Int): Int {
    var pos = 0
    // The loop ends before pos + 376 reaches len, so all three reads stay within the first len
    // bytes.
    while (pos + 2 * TS_PACKET < len) {
        if (
            b[pos] == 0x47.toByte() &&
                b[pos + TS_PACKET] == 0x47.toByte() &&
                b[pos + 2 * TS_PACKET] == 0x47.toByte()
        ) {
            return pos
        }
        // Stepping by one byte finds a boundary at any offset.
        pos++
    }
    return -1
}
