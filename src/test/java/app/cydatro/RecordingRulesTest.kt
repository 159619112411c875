/*
 * Checks the parsing rules for HLS playlists and the transport-stream handling that recordings
 * depend on. Master playlists become bandwidth and URL pairs, and media playlists become numbered
 * segments with discontinuity, key, init-map and end flags. findSync is tested on hand-placed 0x47
 * sync bytes. TsTimeline is tested on 188-byte packets that packet builds and clocks reads back;
 * both encode PCR, PTS and DTS in the standard MPEG-TS bit layout. TsTimeline is driven as apply,
 * then newConnection, then apply again, optionally after seed on a file already on disk.
 */
package app.cydatro

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The playlist and transport stream rules a recording rests on. */
class RecordingRulesTest {
    @Test
    fun aMasterPlaylistListsEachVariantWithItsBandwidthForTheHighestToBeChosen() {
        // Relative URIs resolve against the playlist's directory (/live/), while a URI that starts
        // with a slash resolves against the host root.
        val master = HlsPlaylist.parse("http://127.0.0.1/live/master.m3u8", """
            #EXTM3U
            #EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360
            mid/index.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720
            /hi/index.m3u8
            #EXT-X-STREAM-INF:RESOLUTION=320x180
            low.m3u8
        """.trimIndent())
        // The variant without a BANDWIDTH attribute is kept with bandwidth 0, and variants stay in
        // file order.
        assertEquals(
            listOf(800000L to "http://127.0.0.1/live/mid/index.m3u8", 2500000L to "http://127.0.0.1/hi/index.m3u8",
                0L to "http://127.0.0.1/live/low.m3u8"),
            master.variants,
        )
        // A master playlist yields variants only; its URI lines are not taken as segments.
        assertTrue(master.segments.isEmpty())
        // What the recorder follows.
        assertEquals("http://127.0.0.1/hi/index.m3u8", master.variants.maxByOrNull { it.first }!!.second)
    }

    @Test
    fun aMediaPlaylistNumbersItsSegmentsAndMarksJumpsKeysAndTheEnd() {
        val media = HlsPlaylist.parse("http://127.0.0.1/hls/index.m3u8", """
            #EXTM3U
            #EXT-X-TARGETDURATION:4
            #EXT-X-MEDIA-SEQUENCE:40
            #EXT-X-MAP:URI="init.mp4"
            #EXT-X-KEY:METHOD=AES-128,URI="k"
            #EXTINF:4.0,
            seg-40.ts
            #EXT-X-DISCONTINUITY
            #EXT-X-KEY:METHOD=NONE
            #EXTINF:4.0,
            seg-41.ts
            #EXTINF:4.0,
            seg-42.ts
            #EXT-X-ENDLIST
        """.trimIndent())
        // Numbering starts at the EXT-X-MEDIA-SEQUENCE value and rises by one per URI line: 40,
        // 41, 42.
        assertEquals(listOf(40L, 41L, 42L), media.segments.map { it.seq })
        // jump is true only for the segment straight after EXT-X-DISCONTINUITY, so seg-42 is false
        // again.
        assertEquals(listOf(false, true, false), media.segments.map { it.jump })
        assertEquals("http://127.0.0.1/hls/seg-41.ts", media.segments[1].url)
        // The EXT-X-MAP URI is resolved the same way as the segment URIs.
        assertEquals("http://127.0.0.1/hls/init.mp4", media.init)
        assertEquals(4.0, media.target, 0.0)
        // The last key tag decides.
        assertFalse(media.encrypted)
        assertTrue(media.ended)
        // Even with no #EXTM3U header and no key URI, a METHOD=AES-128 key tag marks the playlist
        // encrypted.
        assertTrue(HlsPlaylist.parse("http://127.0.0.1/a.m3u8", "#EXT-X-KEY:METHOD=AES-128\nx.ts").encrypted)
        // With no EXT-X-MAP tag, init is null.
        assertNull(HlsPlaylist.parse("http://127.0.0.1/a.m3u8", "x.ts").init)
    }

    @Test
    fun theSyncSearchNeedsThreePacketsInARow() {
        // Five leading bytes come first, then three packets that each begin with 0x47. The stray
        // 0x47 at index 1 has no sync bytes 188 and 376 bytes on, so the search must pass over it
        // and answer 5.
        val b = ByteArray(5 + 3 * 188)
        b[1] = 0x47
        for (i in 0 until 3) b[5 + i * 188] = 0x47
        assertEquals(5, findSync(b, b.size))
        // The third sync byte has to lie within the bytes looked at.
        assertEquals(-1, findSync(b, 5 + 2 * 188))
        // With the middle sync byte cleared, neither offset 1 nor offset 5 has three sync bytes in
        // a row.
        b[5 + 188] = 0
        assertEquals(-1, findSync(b, b.size))
    }

    @Test
    fun aNewConnectionsClocksContinueOneSecondAfterTheLastOneWritten() {
        val t = TsTimeline()
        val first = packet(pcr = 1000, pts = 4000, dts = 3000)
        val unchanged = first.copyOf()
        t.apply(first, 0, 188)
        // The first connection has nothing earlier to follow, so its packet is left byte for byte
        // unchanged.
        assertArrayEquals(unchanged, first)

        t.newConnection()
        val next = packet(pcr = 10, pts = 3010, dts = 2010)
        // Here the PCR 10 maps to 4,000 + 90,000 = 94,000, a shift of 93,990. The PTS 3010 and the
        // DTS 2010 move by that same amount.
        t.apply(next, 0, 188)
        // The newest clock was the PTS 4000; the first clock of the new connection lands 90,000 ticks on.
        assertEquals(listOf(94000L, 97000L, 96000L), clocks(next))
        // Later packets of that connection keep the same shift.
        val later = packet(pcr = 20, pts = 3020, dts = 2020)
        t.apply(later, 0, 188)
        // 20 + 93,990 = 94,010, so the shift is fixed for the connection, not recomputed per
        // packet.
        assertEquals(listOf(94010L, 97010L, 96010L), clocks(later))
    }

    @Test
    fun aResumedFileAndAWrappedClockAreContinuedForward() {
        // The file holds three packets, and only the first carries clocks, so the newest clock on
        // disk is the PTS 4000.
        val file = File.createTempFile("rec", ".ts").apply { deleteOnExit() }
        file.writeBytes(packet(pcr = 1000, pts = 4000, dts = 3000) + packet() + packet())
        // seed learns the last clock from the file; after newConnection the next packet continues
        // from it, giving the same 94,000 as the live case.
        val resumed = TsTimeline().apply { seed(file); newConnection() }
        val next = packet(pcr = 10, pts = 3010, dts = 2010)
        resumed.apply(next, 0, 188)
        assertEquals(listOf(94000L, 97000L, 96000L), clocks(next))

        val wrapping = TsTimeline()
        wrapping.apply(packet(pcr = mask - 10), 0, 188)
        // The PCR goes from mask - 10 to 5, past the 33-bit wrap: (5 - (2^33 - 11)) mod 2^33 = 16
        // ticks later, so 5 becomes the newest clock.
        wrapping.apply(packet(pcr = 5), 0, 188)
        wrapping.newConnection()
        val after = packet(pcr = 100)
        // PCR 100 lands at 5 + 90,000 = 90,005, which shows the post-wrap 5 was kept as the last
        // clock.
        wrapping.apply(after, 0, 188)
        assertEquals(listOf(90005L), clocks(after))
    }

    /**
     * 2^33 - 1: the PCR base, PTS and DTS are 33-bit counters, so they wrap within this range.
     */
    private val mask = (1L shl 33) - 1

    /** One packet on PID 0x100 with the given PCR and a video PES header with the given PTS and DTS. */
    private fun packet(pcr: Long? = null, pts: Long? = null, dts: Long? = null): ByteArray {
        // Every byte not set below stays 0xFF, the stuffing value.
        val p = ByteArray(188) { 0xFF.toByte() }
        p[0] = 0x47
        // 0x40 in byte 1 is the payload-unit-start flag, set only when a PES header follows;
        // together with byte 2 it gives PID 0x100.
        p[1] = if (pts != null) 0x41 else 0x01
        p[2] = 0x00
        // Adaptation field control: 0x30 means an adaptation field plus payload, and 0x10 means
        // payload only. clocks tests byte 3 for exactly 0x30.
        p[3] = if (pcr != null) 0x30 else 0x10
        var s = 4
        if (pcr != null) {
            // Length 7 covers the flags byte and six PCR bytes; 0x10 in the flags byte is the PCR
            // flag.
            p[4] = 7
            p[5] = 0x10
            // The top 32 bits of the 33-bit PCR base fill bytes 6 to 9, and its lowest bit goes to
            // the top of byte 10. The reserved bits are ones and the 9-bit extension is zero.
            p[6] = (pcr shr 25).toByte(); p[7] = (pcr shr 17).toByte(); p[8] = (pcr shr 9).toByte()
            p[9] = (pcr shr 1).toByte(); p[10] = (((pcr and 1).toInt() shl 7) or 0x7e).toByte(); p[11] = 0
            // The payload begins after the 4-byte header and the 8-byte adaptation field.
            s = 12
        }
        if (pts != null) {
            // The PES start code is followed by stream id 0xE0 (video) and zero length. The flags
            // 0x80 and 0xC0 mark PTS and DTS present, and header length 10 covers the two 5-byte
            // stamps.
            byteArrayOf(0, 0, 1, 0xE0.toByte(), 0, 0, 0x80.toByte(), 0xC0.toByte(), 10).copyInto(p, s)
            // PTS takes prefix 0011 and DTS 0001; dts must be given whenever pts is.
            time(p, s + 9, pts, 0x30)
            time(p, s + 14, dts!!, 0x10)
        }
        return p
    }

    private fun time(p: ByteArray, f: Int, v: Long, prefix: Int) {
        // Standard 5-byte PES timestamp: 3, 15 and 15 bits, each group followed by a marker bit of
        // 1.
        p[f] = (prefix or ((v shr 29).toInt() and 0x0e) or 1).toByte()
        p[f + 1] = (v shr 22).toByte()
        p[f + 2] = (((v shr 14).toInt() and 0xfe) or 1).toByte()
        p[f + 3] = (v shr 7).toByte()
        p[f + 4] = (((v shl 1).toInt() and 0xfe) or 1).toByte()
    }

    /** The PCR, then the PTS and DTS, of a packet made by [packet]. */
    private fun clocks(p: ByteArray): List<Long> {
        fun u(i: Int) = p[i].toLong() and 0xff
        fun time(f: Int) = ((u(f) and 0x0e) shl 29) or (u(f + 1) shl 22) or ((u(f + 2) and 0xfe) shl 14) or
            (u(f + 3) shl 7) or ((u(f + 4) and 0xfe) shr 1)
        val out = ArrayList<Long>()
        // The PCR is read back only when byte 3 shows an adaptation field, mirroring packet.
        if (p[3].toInt() == 0x30) out += (u(6) shl 25) or (u(7) shl 17) or (u(8) shl 9) or (u(9) shl 1) or (u(10) shr 7)
        // The PTS sits at 12 + 9 = 21 and the DTS at 26. This offset holds only when a PCR is also
        // present, as in every call here that passes pts.
        if (p[1].toInt() == 0x41) { out += time(21); out += time(26) }
        return out
    }
}
