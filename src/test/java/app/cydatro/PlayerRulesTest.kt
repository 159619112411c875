/*
 * Checks the playback rules on small, controlled inputs. StallWatch is driven through a simulated
 * clock that moves half a second per step, with the position and byte count kept in the test's
 * fields. GuardedExtractorsFactory reads a TS clip that restarts its timestamps, and reports the
 * clock jump and how far the tracks reach into a FeedMeter. Further tests cover which audio tracks
 * GuardedPayloads reads, which reader Ac3StartGuard settles on, and whether FrameRateMeter finds a
 * common frame gap.
 */
package app.cydatro

import android.net.Uri
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DiscardingTrackOutput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.ts.Ac3Reader
import androidx.media3.extractor.ts.AdtsReader
import androidx.media3.extractor.ts.TsPayloadReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The rules playback rests on: stall checks, the feed meter, the extractor guard, the frame rate meter. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    /**
     * Simulated clock, play position (both in ms) and total bytes received. step advances them and
     * StallWatch only sees these values; JUnit makes a new instance for each test, so they start
     * at zero.
     */
    private var now = 0L
    private var position = 0L
    private var bytes = 0L

    /** One check half a second on, as the player's tick makes them. */
    private fun StallWatch.step(moving: Boolean, newBytes: Boolean = true, jump: Long = StallWatch.NO_JUMP,
                                frames: Long = StallWatch.NO_FRAMES): Boolean {
        // Each call is 500 ms of clock. The position moves 500 ms only when moving, and 1000 bytes
        // arrive only when newBytes is set.
        now += 500; if (moving) position += 500; if (newBytes) bytes += 1000
        // The buffered end is always 3000 ms past the position, so only the position, the bytes,
        // the jump and the frames vary between checks.
        return isStuck(now, true, position, position + 3000, bytes, jump, framesOut = frames)
    }

    /** How long the position may stand still before the watch calls the stream stuck; null past a minute. */
    private fun StallWatch.stuckAfter(newBytes: Boolean = true, jump: Long = StallWatch.NO_JUMP): Long? {
        val from = now
        // Steps standing still for up to 60 s of simulated time. Because steps are 500 ms, a found
        // limit is always a multiple of 500.
        while (now - from < 60_000) if (step(false, newBytes, jump)) return now - from
        return null
    }

    @Test
    fun aPositionStandingStillIsStuckAfterItsLimitWhileBytesArrive() {
        val watch = StallWatch()
        watch.step(false)
        // After one still step, the watch waits 30 s before calling a stall while bytes keep
        // arriving.
        assertEquals(30_000L, watch.stuckAfter())
        assertEquals("standing still", watch.reason)
        // After newChannel and 2 s of movement (four moving steps), the same stall is called after
        // only 12 s.
        watch.newChannel()
        repeat(4) { watch.step(true) }
        assertEquals(12_000L, watch.stuckAfter())
        watch.reset()
        watch.step(false)
        // After reset, a position that stands still while no bytes arrive is never called stuck
        // within the minute.
        assertNull(watch.stuckAfter(newBytes = false))
    }

    @Test
    fun aClockJumpBackIsStuckWithinASecond() {
        val watch = StallWatch()
        repeat(4) { watch.step(true) }
        // After four moving steps the position is 2000 ms. Passing that as the jump makes the
        // watch call it stuck by the second still step, 1000 ms on.
        assertEquals(1_000L, watch.stuckAfter(jump = position))
        assertEquals("clock jumped back", watch.reason)
    }

    @Test
    fun aFrozenPictureIsStuckAfterThreeSeconds() {
        val watch = StallWatch()
        var frames = 0L
        // The frame count grows by 12 each step while the position moves, so no stall is called.
        repeat(4) { frames += 12; assertFalse(watch.step(true, frames = frames)) }
        val from = now
        // The position still moves but the frame count no longer grows. The loop is capped at 10
        // s, and the stall is called after exactly six steps, 3000 ms.
        while (!watch.step(true, frames = frames)) assertTrue(now - from < 10_000)
        assertEquals(3_000L, now - from)
        assertEquals("picture frozen", watch.reason)
    }

    @Test
    fun guardedExtractorTellsTheFeedMeterOfAClockJumpAndHowFarTracksReach() {
        // Read from the test's working directory.
        val clip = File("stubs/media/clip.ts").readBytes()
        // The clip, then its first half again: the timestamps start over.
        val data = clip + clip.copyOf(clip.size / 2 / 188 * 188)
        val source = ByteArrayDataSource(data)
        // Reopens the byte source at the given offset, so a seek the extractor asks for starts
        // reading there. The input is told its start position and the total length.
        fun input(at: Long): DefaultExtractorInput {
            source.close()
            source.open(DataSpec.Builder().setUri(Uri.parse("data:clip")).setPosition(at).build())
            return DefaultExtractorInput(source, at, data.size.toLong())
        }
        // The meter receives callbacks only from the extractor and is then read through its fields
        // and summary.
        val feed = FeedMeter()
        // Picks the first extractor from the guarded factory whose sniff accepts the data.
        val ts = GuardedExtractorsFactory(9, onClockJump = feed::noteClockJump, onReach = feed::noteReach)
            .createExtractors().first { it.sniff(input(0)) }
        // Samples are thrown away: only the meter callbacks matter to this test.
        ts.init(object : ExtractorOutput {
            override fun track(id: Int, type: Int) = DiscardingTrackOutput()
            override fun endTracks() {}
            override fun seekMap(seekMap: SeekMap) {}
        })
        var reader = input(0)
        val seek = PositionHolder()
        // Reads until end of input; a seek request reopens the source at the wanted position, and
        // other results just loop.
        while (true) when (ts.read(reader, seek)) {
            Extractor.RESULT_END_OF_INPUT -> break
            Extractor.RESULT_SEEK -> reader = input(seek.position)
        }
        // The jump back at the restart is noted as coming from between 5 and 6 s; the summary is
        // the failure message.
        assertTrue(feed.summary(0), feed.clockJumpFromMs in 5_000..6_000)
        // The reach follows the new clock, not the old high one.
        assertTrue(feed.summary(0), feed.pictureToMs in 1_000..4_000 && feed.soundToMs in 1_000..4_000)
        // newConnection clears the jump and both reaches, and the summary then reads as this fixed
        // text.
        feed.newConnection()
        assertEquals("no clock jump, no data yet, picture ahead none, sound ahead none", feed.summary(0))
    }

    @Test
    fun onlyTheFirstAudioTrackIsReadUnlessAllAreWanted() {
        // Stream types 15 and 129 are AAC and AC-3 audio in MPEG-TS, and 27 is H.264 video.
        fun es(type: Int) = TsPayloadReader.EsInfo(type, "en", 0, emptyList(), ByteArray(0))
        val first = GuardedExtractorsFactory.GuardedPayloads(0)
        // Each factory is prepared with createInitialPayloadReaders before any reader is asked
        // for.
        first.createInitialPayloadReaders()
        // The first audio stream gets a reader and a second is skipped, while video still gets
        // one.
        assertNotNull(first.createPayloadReader(15, es(15)))
        assertNull(first.createPayloadReader(129, es(129)))
        assertNotNull(first.createPayloadReader(27, es(27)))
        val all = GuardedExtractorsFactory.GuardedPayloads(0, allAudio = true)
        all.createInitialPayloadReaders()
        assertNotNull(all.createPayloadReader(15, es(15)))
        // With allAudio set, the second audio stream is read too.
        assertNotNull(all.createPayloadReader(129, es(129)))
    }

    @Test
    fun anAc3TrackIsReadAsAacWhenItCarriesAdtsFramesAndAsUnknownWhenNeither() {
        // Runs the data through one guard as a single aligned PES packet and returns the sample
        // MIME type of each format it reports.
        fun guarded(data: ByteArray): List<String?> {
            val formats = ArrayList<String?>()
            val output = object : ExtractorOutput {
                override fun track(id: Int, type: Int) = object : TrackOutput by DiscardingTrackOutput() {
                    override fun format(format: Format) { formats += format.sampleMimeType }
                }
                override fun endTracks() {}
                override fun seekMap(seekMap: SeekMap) {}
            }
            val guard = Ac3StartGuard(Ac3Reader(null, 0, MimeTypes.VIDEO_MP2T), AdtsReader(false, null, 0, MimeTypes.VIDEO_MP2T))
            guard.createTracks(output, TsPayloadReader.TrackIdGenerator(129, 0x100))
            guard.packetStarted(0, TsPayloadReader.FLAG_DATA_ALIGNMENT_INDICATOR)
            guard.consume(ParsableByteArray(data))
            guard.packetFinished(true)
            return formats
        }
        // ADTS frames of 64 bytes: AAC LC, 48 kHz, stereo.
        val frame = ByteArray(64).also {
            it[0] = 0xFF.toByte(); it[1] = 0xF1.toByte(); it[2] = 0x4C; it[3] = 0x80.toByte()
            it[4] = (64 shr 3).toByte(); it[5] = 0x1F; it[6] = 0xFC.toByte()
        }
        // Four ADTS frames in a track announced as AC-3 make the guard report AAC.
        assertEquals(listOf("audio/mp4a-latm"), guarded(frame + frame + frame + frame))
        // Bytes that carry no AC-3 or ADTS sync word leave the track as unknown audio.
        assertEquals(listOf("audio/x-unknown"), guarded(ByteArray(70_000) { 0x55 }))
    }

    @Test
    fun frameRateIsTheCommonLengthOfTheGapsBetweenFrames() {
        // Feeds up to 2000 rising timestamps in microseconds and returns the first rate the meter
        // reports, or null if it never settles.
        fun measure(gap: (Int) -> Long): Double? {
            val meter = FrameRateMeter()
            var t = 0L
            repeat(2_000) { i -> t += gap(i); meter.add(t)?.let { return it } }
            return null
        }
        // Gaps of 40000 µs are 25 frames a second.
        assertEquals(25.0, measure { 40_000 }!!, 1e-9)
        // 24000/1001 fps on the 90 kHz clock: three gaps of 3754 ticks to one of 3753.
        assertEquals(23.976, measure { if (it % 4 == 3) 41_700 else 41_711 }!!, 0.001)
        // A dropped frame now and then is two frame lengths.
        assertEquals(50.0, measure { if (it % 5 == 0) 40_000 else 20_000 }!!, 1e-9)
        // Alternating 40000 and 57000 µs gaps have no common length, so no rate is reported.
        assertNull(measure { if (it % 2 == 0) 40_000 else 57_000 })
    }
}
