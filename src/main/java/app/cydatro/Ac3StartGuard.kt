package app.cydatro

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableBitArray
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.Ac3Util
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.ts.ElementaryStreamReader
import androidx.media3.extractor.ts.TsPayloadReader

/**
 * Holds an audio PES stream back until it can tell whether it carries AC-3 or ADTS (AAC) frames,
 * then hands it to the matching reader, replaying the bytes held until then.
 *
 * If no verdict comes within [GIVE_UP_BYTES] or by the end of input, the track is published with
 * an unknown audio format and everything that follows is skipped.
 */
internal class Ac3StartGuard(
    private val ac3: ElementaryStreamReader,
    private val aac: ElementaryStreamReader,
) : ElementaryStreamReader {

    // Scratch for parsing one AC-3 header at a time.
    private val headerBytes = ByteArray(AC3_HEADER_BYTES)
    private val headerBits = ParsableBitArray(headerBytes)

    private var track: TrackOutput? = null
    private var formatId: String? = null

    /** Bytes held back until a reader is chosen. */
    private var held = ByteArray(16 * 1024)
    private var size = 0

    /** Offset below which the held bytes have been measured so far, never to be measured again. */
    private var scanned = 0

    /** Packet timestamps as `size` stood when they arrived: packet N owns [offset, next offset). */
    private val packets = ArrayList<Packet>()

    private var chosen: ElementaryStreamReader? = null

    /** Set by [giveUp]: everything that follows is skipped. */
    private var silent = false

    override fun createTracks(extractorOutput: ExtractorOutput, idGenerator: TsPayloadReader.TrackIdGenerator) {
        // The generator must be advanced before its track and format ids are read.
        idGenerator.generateNewId()
        formatId = idGenerator.formatId

        // Both readers write into this same output, so nothing outside the guard can tell from
        // which elementary stream a sample came.
        val trackId = idGenerator.trackId
        val output = extractorOutput.track(trackId, C.TRACK_TYPE_AUDIO)
        track = output
        val shared = object : ExtractorOutput {
            // Whatever id or type a reader asks for, it gets the guard's own output, so only one
            // audio track is ever declared.
            override fun track(unusedId: Int, type: Int): TrackOutput = output
            override fun endTracks() = Unit
            override fun seekMap(seekMap: SeekMap) = Unit
        }
        ac3.createTracks(shared, TsPayloadReader.TrackIdGenerator(trackId, C.TRACK_TYPE_AUDIO))
        aac.createTracks(shared, TsPayloadReader.TrackIdGenerator(trackId, C.TRACK_TYPE_AUDIO))
    }

    /**
     * A verdict, or giving up, outlasts a seek. Only undecided state is reset, and later bytes are
     * held again from offset 0.
     */
    override fun seek() {
        ac3.seek()
        aac.seek()
        packets.clear()
        size = 0
        scanned = 0
    }

    override fun packetStarted(pesTimeUs: Long, flags: Int) {
        val chosen = this.chosen
        if (chosen != null) {
            chosen.packetStarted(pesTimeUs, flags)
            return
        }
        // Each packet is stamped with the held offset where its bytes will start.
        if (!silent) packets.add(Packet(offset = size, timeUs = pesTimeUs, flags = flags))
    }

    override fun consume(data: ParsableByteArray) {
        val chosen = this.chosen
        if (chosen != null) {
            chosen.consume(data)
            return
        }
        if (silent) {
            data.skipBytes(data.bytesLeft())
            return
        }
        val incoming = data.bytesLeft()
        // Grows to double the size or to exactly what is needed, whichever is larger: 16384 held,
        // 16000 used and 1000 incoming give 32768.
        if (size + incoming > held.size) held = held.copyOf(maxOf(held.size * 2, size + incoming))
        data.readBytes(held, size, incoming)
        size += incoming
        decide(endOfInput = false)
    }

    override fun packetFinished(isEndOfInput: Boolean) {
        if (isEndOfInput && chosen == null && !silent) {
            // End of input without a verdict: decide on what is held, giving up if need be.
            decide(endOfInput = true)
        }
        // If the verdict came at end of input, this closes the last replayed packet.
        chosen?.packetFinished(isEndOfInput)
    }

    private fun decide(endOfInput: Boolean) {
        // Resumes at [scanned]: offsets already ruled out are not measured again.
        while (scanned < size) {
            val ac3Verdict = chain(scanned) { offset -> ac3Frame(offset) }
            if (ac3Verdict > 0) {
                handOver(ac3, scanned)
                return
            }
            val adtsVerdict = chain(scanned) { offset -> adtsFrame(offset) }
            if (adtsVerdict > 0) {
                handOver(aac, scanned)
                return
            }
            // Either codec still needs more bytes here: wait for them. Both ruled out: slide by one byte.
            if (ac3Verdict == 0 || adtsVerdict == 0) break
            scanned++
        }
        // Without a verdict, keeps waiting until 64 KiB are held. End of input forces the decision
        // now.
        if (!endOfInput && size < GIVE_UP_BYTES) return
        giveUp()
    }

    /**
     * Whether [frame] finds [FRAMES_TO_MATCH] consecutive parsable frames starting at [start]:
     * more than 0 when it finds them, 0 when it is beaten to a verdict by running off the held
     * bytes, below 0 when it finds a frame that cannot be the codec it looked for.
     */
    private inline fun chain(start: Int, frame: (Int) -> Int): Int {
        var offset = start
        repeat(FRAMES_TO_MATCH) {
            val frameSize = frame(offset)
            // A result of 0 or below ends the chain at once with that value. Only three sizes
            // above 0 in a row give 1.
            if (frameSize <= 0) return frameSize
            offset += frameSize
        }
        return 1
    }

    /** The size of an AC-3 frame starting at [start], 0 if it cannot be one yet, below 0 if it never will. */
    private fun ac3Frame(start: Int): Int {
        if (start + 2 > size) return 0
        // 0x0B77 is the AC-3 sync word.
        if (held[start].toInt() != 0x0B || held[start + 1].toInt() != 0x77) return -1
        // A candidate waits until 128 bytes are held from it, even when the frame turns out
        // shorter.
        if (start + AC3_HEADER_BYTES > size) return 0
        held.copyInto(headerBytes, 0, start, start + AC3_HEADER_BYTES)
        headerBits.setPosition(0)
        val info = try {
            Ac3Util.parseAc3SyncframeInfo(headerBits)
        } catch (e: RuntimeException) {
            // An unparsable header is not an AC-3 frame.
            return -1
        }
        // A frame shorter than the copied header is refused, so each chained step moves forward by
        // at least that much.
        if (info.mimeType == null || info.sampleRate <= 0 || info.channelCount <= 0 ||
            info.sampleCount <= 0 || info.frameSize < AC3_HEADER_BYTES
        ) return -1
        return info.frameSize
    }

    /**
     * The size of an ADTS (AAC) frame starting at [start], 0 if it cannot be one yet, below 0 if
     * it never will.
     */
    private fun adtsFrame(start: Int): Int {
        if (start + 2 > size) return 0
        // The mask keeps the sync nibble and the two layer bits, which ADTS sets to 0. The ID and
        // protection bits may be anything.
        if (held[start] != 0xFF.toByte() || held[start + 1].toInt() and 0xF6 != 0xF0) return -1
        // Everything below needs the rest of the header.
        if (start + ADTS_HEADER_BYTES > size) return 0
        // Indexes 13 to 15 name no sampling rate.
        val samplingIndex = ((held[start + 2].toInt() and 0x3C) ushr 2)
        // The 13-bit frame length spans bytes 3 to 5 and counts the header: 0x01, 0x00, 0x20 there
        // give 2049.
        val frameSize = ((held[start + 3].toInt() and 0x3) shl 11) or
            ((held[start + 4].toInt() and 0xFF) shl 3) or
            ((held[start + 5].toInt() and 0xFF) ushr 5)
        if (samplingIndex > 12 || frameSize < ADTS_HEADER_BYTES) return -1
        return frameSize
    }

    private fun handOver(reader: ElementaryStreamReader, at: Int) {
        chosen = reader

        // Bytes before the verdict offset are dropped, so the first replayed packet starts
        // part-way in, at the first matched frame.
        var previous = at
        packets.forEachIndexed { index, packet ->
            val end = packets.getOrNull(index + 1)?.offset ?: size
            // Packets wholly before the verdict offset have nothing to replay.
            if (end <= at) return@forEachIndexed
            reader.packetStarted(packet.timeUs, packet.flags)
            if (end > previous) reader.consume(ParsableByteArray(held.copyOfRange(previous, end)))
            // Earlier packets are closed here because their end is already known.
            if (index != packets.lastIndex) reader.packetFinished(false)
            previous = end
        }
        // The last packet is left open: the caller's own packetFinished() finishes it.
        release()
    }

    /**
     * No verdict within [GIVE_UP_BYTES] or by the end of input: publish an unknown audio format,
     * drop the held bytes and skip everything that follows.
     */
    private fun giveUp() {
        // Set first so that nothing after this point is held or recorded.
        silent = true
        track?.format(
            Format.Builder()
                .setId(formatId)
                .setContainerMimeType(MimeTypes.VIDEO_MP2T)
                .setSampleMimeType(MimeTypes.AUDIO_UNKNOWN)
                .build(),
        )
        release()
    }

    private fun release() {
        packets.clear()
        // The buffer is freed. Once a reader is chosen or the guard is silent, consume never
        // writes here again.
        held = ByteArray(0)
        size = 0
        scanned = 0
    }

    private class Packet(val offset: Int, val timeUs: Long, val flags: Int)

    private companion object {
        /** Bytes copied out for parsing one AC-3 syncframe header. */
        const val AC3_HEADER_BYTES = 128

        /** Length of an ADTS header without CRC: the most of it adtsFrame() needs to read. */
        const val ADTS_HEADER_BYTES = 7

        /** Consecutive frames that must parse before a codec is chosen. */
        const val FRAMES_TO_MATCH = 3

        /** Held bytes after which the guard gives up without a verdict. */
        const val GIVE_UP_BYTES = 64 * 1024
    }
}
