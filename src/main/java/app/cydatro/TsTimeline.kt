package app.cydatro

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Keeps the clock of a transport stream unbroken across connections.
 *
 * After a reconnect the reference clocks (PCR) and presentation and decoding times (PTS/DTS)
 * of the new data are shifted so that they continue [GAP] ticks after the last clock seen.
 */
internal class TsTimeline {
    /**
     * Added to every clock modulo 2^33 and kept across connections until the next rebase.
     */
    private var offset = 0L
    /** Set after a reconnect: the next clock is shifted to follow [last] */
    private var rebase = false
    /** Newest clock written, or -1 before any */
    private var last = -1L

    /** The clocks of a new connection continue after the last one seen */
    fun newConnection() {
        // With no clock seen yet there is nothing to follow, so the clocks pass through unshifted.
        rebase = last >= 0
    }

    /** Picks up the last clock from the tail of an existing file */
    @Throws(IOException::class)
    fun seed(file: File): Unit = RandomAccessFile(file, "r").use { raf ->
        val size = raf.length().coerceAtMost(TAIL).toInt()
        if (size < 3 * PACKET) return // Too short to hold three packets
        raf.seek(raf.length() - size)
        val bytes = ByteArray(size)
        raf.readFully(bytes)
        val start = findSync(bytes, size) // The tail may start mid-packet
        // Only whole packets are used. For example, 1,000 bytes after the sync give 5 packets, 940
        // bytes.
        if (start >= 0) apply(bytes, start, start + (size - start) / PACKET * PACKET)
    }

    /** Rewrites the clocks of the whole packets between [from] and [to] */
    fun apply(b: ByteArray, from: Int, to: Int) {
        // at marks a packet's end, so a partial packet before to is skipped.
        var at = from + PACKET
        while (at <= to) {
            packet(b, at - PACKET)
            at += PACKET
        }
    }

    private fun packet(b: ByteArray, at: Int) {
        if (b[at].toInt() and 0xFF != 0x47) return // No sync byte: leave the packet alone
        val head = b[at + 3].toInt() and 0xFF
        var payload = 4
        if (head shr 4 and 0x2 != 0) { // Adaptation field carries the reference clock
            val len = b[at + 4].toInt() and 0xFF
            payload = 5 + len
            // A length of 7 or more holds the flags byte and the six-byte PCR; 0x10 is the PCR
            // flag.
            if (len >= 7 && b[at + 5].toInt() and 0x10 != 0) stamp(b, at + 6, pcr = true)
        }
        if (head shr 4 and 0x1 == 0 || b[at + 1].toInt() and 0x40 == 0) return // Start of a PES payload only
        if (payload + 9 > PACKET || b[at + payload].toInt() != 0 || b[at + payload + 1].toInt() != 0 ||
            b[at + payload + 2].toInt() != 1 || b[at + payload + 3].toInt() and 0xFF in NO_TIMESTAMPS) return
        val flags = b[at + payload + 7].toInt() and 0xFF
        // Flags value 2 means presentation time only, 3 means presentation and decoding time.
        if (flags shr 6 >= 2 && payload + 14 <= PACKET) stamp(b, at + payload + 9, pcr = false) // Presentation time
        if (flags shr 6 == 3 && payload + 19 <= PACKET) stamp(b, at + payload + 14, pcr = false) // Decoding time
    }

    /** Rewrites one presentation clock or reference clock at [at] */
    private fun stamp(b: ByteArray, at: Int, pcr: Boolean) {
        val clock = if (pcr) { // 33-bit PCR base
            ((b[at].toLong() and 0xFF) shl 25) or ((b[at + 1].toLong() and 0xFF) shl 17) or
                ((b[at + 2].toLong() and 0xFF) shl 9) or ((b[at + 3].toLong() and 0xFF) shl 1) or
                ((b[at + 4].toLong() and 0xFF) shr 7)
        } else { // PTS/DTS: 3, 15 and 15 bits split by marker bits across five bytes
            ((b[at].toLong() and 0x0E) shl 29) or ((b[at + 1].toLong() and 0xFF) shl 22) or
                ((b[at + 2].toLong() and 0xFE) shl 14) or ((b[at + 3].toLong() and 0xFF) shl 7) or
                ((b[at + 4].toLong() and 0xFE) shr 1)
        }
        var next = clock
        if (rebase) { // Continue GAP ticks after the last clock
            // The offset maps this clock to last + GAP modulo 2^33, and every later clock of
            // either kind gets the same shift. For example, last 1,000,000 and next 5,000 give an
            // offset of 1,085,000.
            offset = ((last + GAP) - next) and MASK
            rebase = false
        }
        // With no shift the bytes stay as they are and only last is updated.
        if (offset != 0L) {
            next = (next + offset) and MASK
            if (pcr) {
                b[at] = (next shr 25).toByte()
                b[at + 1] = (next shr 17).toByte()
                b[at + 2] = (next shr 9).toByte()
                b[at + 3] = (next shr 1).toByte()
                // Only the top bit of this byte belongs to the base; the other seven bits are
                // kept.
                b[at + 4] = (((b[at + 4].toInt() and 0x7F) or (((next and 1L).toInt()) shl 7)).toByte())
            } else { // Keep the marker bits
                // Keeps the four prefix bits and the marker bit.
                b[at] = (((b[at].toInt() and 0xF1) or ((((next shr 30) and 0x07L).toInt()) shl 1)).toByte())
                b[at + 1] = (next shr 22).toByte()
                b[at + 2] = (((((next shr 15) and 0x7FL).toInt()) shl 1) or 1).toByte()
                b[at + 3] = (next shr 7).toByte()
                b[at + 4] = ((((next and 0x7FL).toInt()) shl 1) or 1).toByte()
            }
        }
        // A clock behind the last one (modulo the wrap) does not move it back
        val was = last
        // For example, last = MASK - 10 and next = 5 give 16, so a clock that wrapped still moves
        // last forward.
        if (was >= 0 && (next - was) and MASK >= WRAP / 2) return
        last = next
    }

    private companion object {
        const val PACKET = 188
        /** One second at 90 kHz */
        const val GAP = 90_000L
        /** Bytes read from the end of a file in [seed] */
        const val TAIL = 2L shl 20
        /** Stream ids whose PES headers carry no timestamps */
        val NO_TIMESTAMPS = setOf(0xBC, 0xBE, 0xBF, 0xF0, 0xF1, 0xF2, 0xF8, 0xFF)
        const val MASK = (1L shl 33) - 1
        const val WRAP = 1L shl 33
    }
}
