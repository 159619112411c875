package app.cydatro

import androidx.media3.extractor.Ac3Util
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale
import java.util.zip.CRC32
import kotlin.math.abs

class TsSegmenter(
    private val audioOnly: Boolean = false,
    private val plainAudio: Boolean = audioOnly,
    private val onSegment: (ByteArray, Double, Boolean) -> Unit,
) {

    class Unsupported(message: String) : Exception(message)

    var mediaSeconds = 0.0
        private set
    var segmentsMade = 0
        private set

    // Called with the sound format whenever it changes; null when there is no sound track.
    var onLayout: ((sound: String?) -> Unit)? = null
    // Seconds of picture passed over while waiting for the sound to start.
    var onSkipped: ((seconds: Double) -> Unit)? = null

    // Asked when a track labelled Dolby turns out to carry AAC; true stops the stream.
    var onMislabelled: ((claimed: String?) -> Boolean)? = null

    // Partial PSI sections by pid.
    private val psi = HashMap<Int, ByteArrayOutputStream>()
    private var pat: ByteArray? = null     // PAT sent at the start of every segment
    private var pmt: ByteArray? = null     // PMT sent at the start of every segment
    private var pmtPid = -1
    private var program = 1

    private var videoPid = -1
    private var timingPid = -1    // the pid that orders our clock
    private val keep = HashSet<Int>()      // pids we pass through
    private var videoEs: Es? = null      // may be absent, that's sound-only
    private var soundEs: Es? = null

    private var segStart = NONE
    private var last = NONE

    // True when the sound track, though labelled Dolby, carries ADTS frames.
    private var soundIsAac = false

    private var pmtVersion = 0
    private var pendingDisc = false

    private var soundPid = -1
    private var tableRead = false
    private var pcrOut = NULL_PID

    private class Es(val type: Int, val pid: Int, val info: ByteArray, val audio: String?, val lang: String?)

    // Stamp of the first sound frame when sound starts later than the picture;
    // sound packets are gathered in soundLead until a segment opens.
    private var soundFrom = NONE
    private val soundLead = ByteArrayOutputStream()
    private var passedOver = NONE

    // Newest sound stamp sent, the clock jump of the last cut, and when sound
    // started running behind that.
    private var soundTop = NONE
    private var soundJump = 0L
    private var soundBehind = NONE
    private var soundSkip = false

    private val timingCounter = Counter()
    private val soundCounter = Counter()

    private var lastIdr = NONE

    private val look = ByteArray(LOOK_PACKETS * PACKET)
    private var looked = 0
    private var looking = false
    private var lookStamp = NONE
    private var lookMarked = false

    private var recent = -1
    private val crc = CRC32()

    // A finished segment waits here for the sound packets that still belong to it.
    private class Held(val data: ByteArrayOutputStream, val seconds: Double, val disc: Boolean)
    private var held: Held? = null

    // Stamps and prints of recently sent frames, to spot a provider replaying itself.
    private val sentStamps = LongArray(SENT_KEPT)
    private val sentPrints = IntArray(SENT_KEPT)
    private var sentNext = 0
    private var sentCount = 0
    private var copyUntil = NONE

    private class SoundCheck {
        val media = ByteArrayOutputStream(1 shl 20)
        var soundAt = NONE
        var since = NONE

        val full get() = size >= SOUND_BYTES

        private var data = ByteArray(16384)
        private var size = 0
        private var scanned = 0

        // false for Dolby frames, true for ADTS frames, null while undecided.
        fun read(b: ByteArray, from: Int, to: Int): Boolean? {
            if (to > from) {
                var need = to - from
                // The buffer at least doubles, so appends stay cheap.
                if (size + need > data.size) data = data.copyOf(maxOf(data.size * 2, size + need))
                b.copyInto(data, size, from, from + need)
                size += need
            }
            while (scanned < size) {
                val dolby = chain(scanned) { dolbyFrame(it) }
                if (dolby > 0) return false
                val adts = chain(scanned) { adtsFrame(it) }
                if (adts > 0) return true
                // A chain that ran out of bytes needs more data, so scanned stays put and the same
                // offset is tried on the next call. The scan moves one byte on only when both
                // checks fail outright.
                if (dolby == 0 || adts == 0) return null
                scanned++
            }
            return null
        }

        /**
         * Returns 0 when a frame runs past the bytes read so far and a negative value when there
         * is no frame here. It returns 1 once SOUND_FRAMES frames follow back to back.
         */
        private fun chain(start: Int, frame: (Int) -> Int): Int {
            var at = start
            for (i in 0 until SOUND_FRAMES) {
                val n = frame(at)
                if (n <= 0) return n
                at += n
            }
            return 1
        }

        private fun dolbyFrame(i: Int): Int {
            if (i + 2 > size) return 0
            // 0x0b77 is the AC-3 sync word.
            if (data[i] != 0x0b.toByte() || data[i + 1] != 0x77.toByte()) return -1
            if (i + 6 > size) return 0
            val need = Ac3Util.parseAc3SyncframeSize(data.copyOfRange(i, i + 6))
            // A size under 6 counts as no frame.
            return if (need >= 6) need else -1
        }

        private fun adtsFrame(i: Int): Int {
            if (i + 2 > size) return 0
            val v = data[i].toInt() and 0xff
            // All 12 sync bits set and layer 0; the ID and protection bits are not checked.
            if (v != 0xff || (data[i + 1].toInt() and 0xf6) != 0xf0) return -1
            if (i + 7 > size) return 0
            // Sampling frequency indexes above 12 are not valid.
            if (((data[i + 2].toInt() and 0x3c) ushr 2) > 12) return -1
            // The 13-bit frame length includes the 7-byte header, hence the minimum.
            val length = ((data[i + 3].toInt() and 0x03) shl 11) or
                ((data[i + 4].toInt() and 0xff) shl 3) or
                (((data[i + 5].toInt() and 0xff) ushr 5))
            return if (length >= 7) length else -1
        }
    }
    private var soundCheck: SoundCheck? = null

    fun read(input: InputStream, keepGoing: () -> Boolean) {
        val chunk = ByteArray(PACKET * 348)   // ~65 KB
        var leftover = 0
        while (keepGoing()) {
            val n = input.read(chunk, leftover, chunk.size - leftover)
            if (n < 0) break
            var at = 0
            var filled = leftover + n
            while (filled - at >= PACKET) {
                // A packet counts only when it starts with the sync byte and, if the next packet
                // is already in the buffer, that one does too. Otherwise the search slides by one
                // byte.
                if (chunk[at] != SYNC || (filled - at >= PACKET * 2 && chunk[at + PACKET] != SYNC)) {
                    at++
                    if (++junk > MAX_JUNK && pmt == null) throw Unsupported("The provider sent something that isn't a video stream.")
                    continue
                }
                push(chunk, at)
                at += PACKET
            }
            // The partial packet at the end moves to the front and is completed by the next read.
            System.arraycopy(chunk, at, chunk, 0, filled - at)
            leftover = filled - at
        }
    }

    /**
     * Bytes skipped while seeking sync; the stream is refused over them only while no PMT has been
     * read.
     */
    private var junk = 0

    // The source's clock restarts: close the open segment and start over,
    // keeping the tracks already chosen.
    fun discontinuity() {
        // Packets held for a sound check are replayed first, as at the end of the stream.
        settleSound(null, false)
        dropping = false
        // Until a PMT is read again, held sound is not scanned for frames.
        tableRead = false
        // The frame still in look is finished before the segment closes.
        decide()
        if (out != null && last != NONE) end(last + FRAME)
        release()
        out = null
        last = NONE
        lastIdr = NONE
        waited = 0
        pendingDisc = true
        psi.clear()
        // A Dolby track is checked again; without a verdict the current soundIsAac stays.
        soundCheck = if (soundEs?.audio in DOLBY) SoundCheck() else null
        soundFrom = NONE
        soundLead.reset()
        passedOver = NONE
        copyUntil = NONE
        skipping = false
        sentCount = 0
        soundTop = NONE
        soundJump = 0L
        soundBehind = NONE
        soundSkip = false
        timingCounter.reset()
        soundCounter.reset()
    }

    fun finish() {
        // Held packets are replayed without a verdict and without waiting for sound.
        settleSound(null, false)
        decide()
        if (out != null && last != NONE) end(last + FRAME)
        release()
    }

    fun push(b: ByteArray, off: Int) {
        if (dropping) return   // a mislabelled sound track stopped the stream
        val pid = ((b[off + 1].toInt() and 0x1f) shl 8) or (b[off + 2].toInt() and 0xff)
        if (pid == NULL_PID) return
        val pusi = b[off + 1].toInt() and 0x40 != 0
        val af = (b[off + 3].toInt() shr 4) and 3
        var p = off + 4
        val end = off + PACKET

        var random = false
        if (af and 2 != 0) {
            val len = b[p].toInt() and 0xff
            // The random access flag sits in the byte after the length, so a zero-length
            // adaptation field has none.
            random = len > 0 && (b[p + 1].toInt() and 0x40) != 0
            // When the adaptation field fills the packet, p reaches end and payload below is
            // false.
            p += 1 + len
        }
        val payload = af and 1 != 0 && p < end

        if (pid == 0 || pid == pmtPid) {
            if (payload) section(pid, pusi, b, p, end)
            return
        }
        if (pmt == null || pid !in keep) return

        // While a Dolby label is being checked, everything is held back.
        soundCheck?.let { hold(it, b, off, pid, pusi, payload, p, end); return }

        // A track found to be AAC gets the audio stream id instead of private stream 1.
        if (soundIsAac && pid == soundPid && pusi && payload && p + 4 <= end &&
            b[p + 2].toInt() == 0x01 && b[p + 3] == PES_PRIVATE) {
            // The stream id is changed in place, before the packet is copied anywhere.
            b[p + 3] = PES_AUDIO
        }

        if (pid == timingPid && pusi && payload) {
            decide()    // the frame before this one is complete
            if (pid == videoPid) {
                // Whether this frame is a key frame shows only in its first slice,
                // so its packets are kept until that is seen.
                looking = true
                lookStamp = pesTime(b, p, end)
                lookPrint = fingerprint(b, p, end)
                lookMarked = random
                recent = -1
            } else {
                // Each sound frame counts as a cut point when sound sets the clock.
                skipping = !timing(pesTime(b, p, end), true, true, fingerprint(b, p, end))
            }
        }
        if (!looking) { write(b, off); return }

        b.copyInto(look, looked, off, off + PACKET)
        looked += PACKET
        if (pid == videoPid && payload) {
            var d = p
            if (pusi) {
                // Skipping the PES header keeps its bytes from being read as a start code.
                if (d + 9 <= end) d += 9 + (b[d + 8].toInt() and 0xff)   // skip the PES header
            }
            val slice = firstSlice(b, d, end)
            if (slice != 0) decide(slice)
        }
        // A frame whose first slice does not show within LOOK_PACKETS packets is settled as not a
        // key frame.
        if (looked == look.size) decide()
    }

    private var lookPrint = 0

    // Type of the first slice NAL unit after a start code, 0 if none yet.
    // A sequence parameter set marks the frame as a cut point too.
    private fun firstSlice(b: ByteArray, from: Int, to: Int): Int {
        var i = from
        while (i < to) {
            val v = b[i].toInt() and 0xff
            // recent holds the last three bytes, so 1 means they were 00 00 01 and this byte is a
            // NAL header. It carries across packets, so a start code split between packets is
            // still found. Starting from -1 it needs three fresh bytes first.
            val codeStart = recent == 1
            if (codeStart) {
                val t = b[i].toInt() and 0x1f
                // Types 1..5 are slices, and 5 is an IDR slice, which decide takes as a key frame.
                if (t in 1..5) return t
                if (t == 7) lookMarked = true
            }
            recent = ((recent shl 8) or v) and 0xffffff
            i++
        }
        return 0
    }

    private var skipping = false

    // Settles the frame being looked at and writes out its packets.
    private fun decide(slice: Int = 0) {
        if (!looking) return
        looking = false
        // Timing runs before the looked-at packets are written, so when it cuts, this frame's
        // packets already land in the new segment after its PAT and PMT.
        skipping = !timing(lookStamp, slice == 5, lookMarked, lookPrint)
        var i = 0
        while (i < looked) {
            write(look, i)
            i += PACKET
        }
        looked = 0
    }

    private fun write(b: ByteArray, off: Int) {
        val pid = ((b[off + 1].toInt() and 0x1f) shl 8) or (b[off + 2].toInt() and 0xff)
        val pusi = b[off + 1].toInt() and 0x40 != 0
        val flags = b[off + 3].toInt()
        val payload = flags and 0x10 != 0
        // Marking the counter makes the next packet passed be renumbered to follow on.
        if (pid == timingPid && skipping) {
            timingCounter.leftOut = true
            return
        }
        if (pid == soundPid && pid != timingPid) {
            if (pusi) {
                val p = off + 4 + (if (flags and 0x20 != 0) (b[off + 4].toInt() and 0xff) + 1 else 0)
                val goesOut = soundGoesOut(pesTime(b, p, off + PACKET))
                soundSkip = !goesOut
                // Sound that is not sent cannot continue the held segment's last frame, so that
                // segment goes out now.
                if (!goesOut) release()
            }
            if (soundSkip) {
                soundCounter.leftOut = true
                return
            }
        }
        // Counters are renumbered before the packet is routed, so packets bound for the held
        // segment or soundLead follow on too.
        if (pid == timingPid) timingCounter.pass(b, off, payload)
        else if (pid == soundPid) soundCounter.pass(b, off, payload)

        // The rest of a sound frame begun in the held segment goes there too.
        val h = held
        if (h != null && pid == soundPid) {
            if (!pusi) {
                h.data.write(b, off, PACKET)
                return
            }
            // A new sound frame means the held segment is complete.
            release()
        }
        if (pid == soundPid && out == null && soundFrom != NONE) {
            // Gathering starts only at a frame start, so soundLead always begins on a whole sound
            // frame.
            if (pusi || soundLead.size() > 0) soundLead.write(b, off, PACKET)
        } else {
            // A new segment's sound starts at a frame boundary.
            if (pid == soundPid && soundFresh) {
                // Continuation packets of a frame begun before this segment are dropped until the
                // first frame start.
                if (!pusi) return
                soundFresh = false
            }
            out?.write(b, off, PACKET)
        }
    }

    // Looks back through recent frames: with keep it records the frame,
    // otherwise it tells whether the same stamp went out with the same print.
    private fun sent(ts: Long, print: Int, keep: Boolean = false): Boolean {
        if (keep) {
            sentStamps[sentNext] = ts
            sentPrints[sentNext] = print
            sentNext = (sentNext + 1) % SENT_KEPT
            if (sentCount < SENT_KEPT) sentCount++
            return true
        }
        var i = sentNext
        repeat(sentCount) {
            i = (i + SENT_KEPT - 1) % SENT_KEPT
            // Newest first, so the latest frame with this stamp decides.
            if (sentStamps[i] == ts) return sentPrints[i] == print
        }
        return false
    }

    // CRC of the first bytes of a PES payload, to tell frames with the same stamp apart.
    private fun fingerprint(b: ByteArray, p: Int, end: Int): Int {
        if (p + 9 > end || b[p].toInt() != 0 || b[p + 1].toInt() != 0 || b[p + 2].toInt() != 1) return 0
        val from = p + 9 + (b[p + 8].toInt() and 0xff)
        val n = minOf(PRINT_BYTES, end - from)
        if (n <= 0) return 0
        crc.reset(); crc.update(b, from, n); crc.update(n)
        return crc.value.toInt()
    }

    // Sound that goes back in time is dropped, unless it stays behind for too long.
    private fun soundGoesOut(pts: Long): Boolean {
        // Example without a jump: with top 1000, pts 900 is backward and dropped. Once the picture
        // clock has run SOUND_STUCK (6 s) since the first such drop, it passes and becomes the new
        // top. After a jump of 900_000 from top 100_000, pts 120_000 lies nearer the old clock and
        // is dropped, while pts 1_000_100 passes.
        val top = soundTop
        if (pts != NONE && top != NONE && last != NONE) {
            // After a jump, a frame is backward when it lies nearer the old clock than the new one.
            val backward = if (soundJump != 0L) Math.abs(delta(pts, top)) < Math.abs(delta(pts, (top + soundJump) and MASK33))
                else delta(pts, top) <= 0
            if (backward) {
                if (soundBehind == NONE) soundBehind = last
                if (delta(last, soundBehind) < SOUND_STUCK) return false
            }
        }
        // Any frame that goes out ends the jump rule and the stuck timer.
        soundJump = 0L
        soundBehind = NONE
        if (pts != NONE) soundTop = pts
        return true
    }

    private var dropping = false

    private fun writePmt() {
        val out = ByteArrayOutputStream()
        out.write(0xe0 or ((pcrOut shr 8) and 0x1f)); out.write(pcrOut and 0xff)
        out.write(0xf0); out.write(0x00)   // program_info_length
        for (e in listOfNotNull(videoEs, soundEs)) {
            // A track found to be AAC is declared as ADTS, keeping only its language descriptor.
            val aac = soundIsAac && e === soundEs
            val info = if (aac) {
                val lang = descriptor(e.info, 10)
                if (lang != null) byteArrayOf(10, lang.size.toByte()) + lang else ByteArray(0)
            } else e.info
            out.write(if (aac) AAC_ADTS else e.type)
            out.write(0xe0 or ((e.pid shr 8) and 0x1f)); out.write(e.pid and 0xff)
            out.write(0xf0 or ((info.size shr 8) and 0x0f)); out.write(info.size and 0xff)
            out.write(info)
        }
        pmt = buildSection(0x02, program, out.toByteArray(), pmtVersion)
        // The version steps mod 32 on each rewrite so receivers see a changed table.
        pmtVersion = (pmtVersion + 1) and 0x1f
    }

    private fun readPat(sec: ByteArray) {
        if (sec[0] != 0x00.toByte() || sec.size < 12) return
        var p = 8
        // Entries are 4 bytes each, from offset 8 up to the 4 CRC bytes.
        while (p + 4 <= sec.size - 4) {
            val n = ((sec[p].toInt() and 0xff) shl 8) or (sec[p + 1].toInt() and 0xff)
            val pid = ((sec[p + 2].toInt() and 0x1f) shl 8) or (sec[p + 3].toInt() and 0xff)
            // Program 0 points to the network table, not a PMT.
            if (n == 0) { p += 4; continue }
            // A new PMT pid clears pmtIn so its first table is not skipped as a repeat.
            if (pid != pmtPid) { pmtPid = pid; pmtIn = null }   // forget the old PMT
            program = n
            // A PAT with just this program and its PMT pid.
            pat = buildSection(0x00, 1, byteArrayOf(
                (n shr 8).toByte(), n.toByte(),
                (0xe0 or ((pmtPid shr 8) and 0x1f)).toByte(), (pmtPid and 0xff).toByte(),
            ))
            return
        }
    }

    private var pmtIn: ByteArray? = null

    // A table identical to the last one read is ignored.
    private fun readPmt(sec: ByteArray) {
        if (sec[0] != 0x02.toByte() || sec.size < 16) return
        // Set before the repeat check, so an unchanged table after a discontinuity still lets the
        // sound check read frames.
        tableRead = true
        pmtIn?.let { if (it.contentEquals(sec)) return }
        pmtIn = sec
        val pcrPid = ((sec[8].toInt() and 0x1f) shl 8) or (sec[9].toInt() and 0xff)
        val infoLen = ((sec[10].toInt() and 0x0f) shl 8) or (sec[11].toInt() and 0xff)
        var p = 12 + infoLen
        val end = sec.size - 4

        val es = ArrayList<Es>()
        while (p + 5 <= end) {
            val type = sec[p].toInt() and 0xff
            val pid = ((sec[p + 1].toInt() and 0x1f) shl 8) or (sec[p + 2].toInt() and 0xff)
            val len = ((sec[p + 3].toInt() and 0x0f) shl 8) or (sec[p + 4].toInt() and 0xff)
            val info = sec.copyOfRange(p + 5, minOf(p + 5 + len, end))
            es.add(Es(type, pid, info, audioCodec(type, info), language(info)))
            p += 5 + len
        }

        val video = if (audioOnly) null else es.firstOrNull { it.type in VIDEO_TYPES }
        if (video != null && video.type != H264) {
            // A Cast will not decode this.
            throw Unsupported(videoMessage(video.type))
        }
        // DTS is left out. With plainAudio a non-Dolby track is preferred,
        // one in the same language first.
        val available = es.filter { it.audio != null && it.audio != "dts" }
        val sound = available.firstOrNull().let { first ->
            if (!plainAudio || first?.audio !in DOLBY) first else {
                // A missing language on both tracks counts as the same language.
                available.firstOrNull { it.audio !in DOLBY && it.lang == first!!.lang }
                    ?: available.firstOrNull { it.audio !in DOLBY } ?: first
            }
        }
        if (video == null && sound == null) {
            throw Unsupported(
                if (audioOnly) "This stream has no sound a speaker can play."
                else "This stream has no picture or sound a Cast device can play.",
            )
        }

        val shape = listOfNotNull(video, sound)
        val vp = video?.pid ?: -1
        // sound is non-null whenever video is null, because the check above throws otherwise.
        val tp = video?.pid ?: sound!!.pid
        val sp = sound?.pid ?: -1
        val keepSet = HashSet<Int>().also { s -> shape.forEach { s.add(it.pid) } }
        val soundChanged = sound?.pid != soundEs?.pid || sound?.audio != soundEs?.audio

        videoPid = vp; videoEs = video; timingPid = tp; soundPid = sp; soundEs = sound
        keep.clear(); keep.addAll(keepSet)
        // A PCR pid that is not passed through is declared as the null pid, meaning no PCR.
        pcrOut = if (pcrPid in keep) pcrPid else NULL_PID

        // A different sound track has not been checked yet.
        if (soundChanged) soundIsAac = false

        writePmt()

        // Only tracks labelled Dolby are checked for AAC frames.
        if (sound?.audio !in DOLBY) {
            // A pending check ends as not AAC and does not make segments wait for sound.
            if (soundCheck != null) settleSound(false, false)
            else tell(sound?.audio)
            return
        }
        // The same track keeps the verdict already passed on it.
        if (!soundChanged) return
        // From here every kept packet is held in the check until settleSound.
        soundCheck = SoundCheck()
    }

    private fun language(info: ByteArray): String? =
        descriptor(info, 0x0a)?.takeIf { it.size >= 3 }?.let {
            String(it, 0, 3, Charsets.ISO_8859_1).lowercase(Locale.ROOT)
        }

    // The sound format a PMT entry claims, from its stream type and descriptors.
    private fun audioCodec(type: Int, info: ByteArray): String? = when (type) {
        0x0f, 0x11, 0x1c -> "aac"   // ADTS, LATM, raw MPEG-4 audio
        0x03, 0x04 -> "mpeg"
        0x81 -> "ac3"
        0x87 -> "eac3"
        0x06 -> when {
            descriptor(info, 0x6a) != null || registration(info) == "AC-3" -> "ac3"
            descriptor(info, 0x7a) != null || registration(info) == "EAC3" -> "eac3"
            descriptor(info, 0x7c) != null -> "aac"
            descriptor(info, 0x7b) != null || registration(info)?.startsWith("DTS") == true -> "dts"
            registration(info) == "Opus" -> "opus"
            else -> null
        }
        else -> null
    }

    private fun descriptor(info: ByteArray, tag: Int): ByteArray? {
        var p = 0
        while (p + 2 <= info.size) {
            val len = info[p + 1].toInt() and 0xff
            // A descriptor running past the end is cut short.
            if ((info[p].toInt() and 0xff) == tag) return info.copyOfRange(p + 2, minOf(info.size, p + 2 + len))
            p += 2 + len
        }
        return null
    }

    // The format identifier of a registration descriptor.
    private fun registration(info: ByteArray): String? =
        descriptor(info, 0x05)?.takeIf { it.size >= 4 }?.let { String(it, 0, 4, Charsets.ISO_8859_1) }

    // Keeps packets back while the sound is checked, until a verdict comes,
    // enough has been read, or the clock has moved on too far.
    private fun hold(check: SoundCheck, b: ByteArray, off: Int, pid: Int, pusi: Boolean, payload: Boolean, p: Int, end: Int) {
        check.media.write(b, off, PACKET)
        if (pid == soundPid && pusi && payload && check.soundAt == NONE) check.soundAt = pesTime(b, p, end)

        val verdict = if (tableRead && pid == soundPid && payload) {
            val from = if (pusi && p + 9 <= end) p + 9 + (b[p + 8].toInt() and 0xff) else p
            check.read(b, from, end)
        } else null

        var full = check.full || check.media.size() >= SOUND_HOLD

        if (pid == timingPid && pusi && payload) {
            // Without a stamp the wall clock is used in 90 kHz ticks, milliseconds times 90.
            val ts = pesTime(b, p, end).takeUnless { it == NONE } ?: (System.nanoTime() / 1_000_000 * 90 and MASK33)
            if (check.since == NONE) check.since = ts
            // SOUND_WAIT is 18 s of picture clock since the first timing frame held.
            if (abs(delta(ts, check.since)) >= SOUND_WAIT) full = true
        }

        // A null verdict from a full buffer or a long wait keeps the earlier verdict.
        if (verdict != null || full) settleSound(verdict)
    }

    private fun settleSound(found: Boolean?, waitForSound: Boolean = true) {
        val check = soundCheck ?: return
        // Cleared before the held packets are pushed again below, so they take the normal path
        // instead of coming back into hold.
        soundCheck = null

        // AAC behind a Dolby label may stop the stream, if the listener says so.
        if (found == true && onMislabelled?.invoke(soundEs?.audio) == true) {
            // The held packets are dropped with the check, and push ignores everything from now
            // on.
            dropping = true
            return
        }

        // No verdict keeps the current one; the PMT is rebuilt only when the verdict changes.
        val isAac = found ?: soundIsAac
        if (isAac != soundIsAac) {
            soundIsAac = isAac
            writePmt()
        }
        val audio = if (isAac) "aac" else soundEs?.audio

        tell(audio)
        // Example: sound first stamped at 180_000 and picture at 90_000 differ by 1 s, within
        // SOUND_WAIT, so segments wait for the sound.
        val trusted = check.soundAt != NONE && check.since != NONE && abs(delta(check.soundAt, check.since)) <= SOUND_WAIT

        // Segments wait for the sound when it starts close enough after the picture.
        soundFrom = if (waitForSound && timingPid != soundPid && trusted) check.soundAt else NONE

        val packets = check.media.toByteArray()
        var i = 0
        while (i + PACKET <= packets.size) {
            push(packets, i)
            i += PACKET
        }
    }

    // Opens the first segment with the sound gathered while picture was passed over.
    private fun startWithSound(ts: Long) {
        soundFrom = NONE
        if (passedOver != NONE) {
            if (soundLead.size() > 0) {
                // The gathered sound goes straight after the PAT and PMT that begin wrote.
                soundLead.writeTo(out!!)
                soundFresh = false   // the gathered sound already starts at a frame
            }
            // Example: picture passed over from 0, with the segment opening at 270_000, reports
            // 3.0 s.
            onSkipped?.invoke(delta(ts, passedOver) / 90_000.0)
            passedOver = NONE
        }
        soundLead.reset()
    }

    private var toldAudio: String? = null

    private var told = false
    private var soundFresh = false

    private fun tell(audio: String?) {
        if (!told || audio != toldAudio) { told = true; toldAudio = audio; onLayout?.invoke(audio) }
    }

    private fun section(pid: Int, start: Boolean, b: ByteArray, from: Int, end: Int) {
        var p = from
        if (start) {
            // Skips the pointer field to where the section starts.
            p += 1 + (b[p].toInt() and 0xff)
            if (p >= end) return
            // A new start drops any unfinished section for this pid.
            psi[pid] = ByteArrayOutputStream(256)
        }
        val buf = psi[pid] ?: return
        buf.write(b, p, end - p)
        if (buf.size() < 3) return
        val data = buf.toByteArray()
        // section_length plus the 3 bytes before it.
        val len = 3 + (((data[1].toInt() and 0x0f) shl 8) or (data[2].toInt() and 0xff))
        if (data.size < len) {
            if (data.size > 4096) psi.remove(pid)   // sections don't grow this large
            return
        }
        psi.remove(pid)
        val sec = data.copyOf(len)
        if (pid == 0) readPat(sec) else readPmt(sec)
    }

    private var out: ByteArrayOutputStream? = null
    private var waited = 0
    private var segDisc = false
    private var ccPat = 0
    private var ccPmt = 0

    // Places a frame on the clock, cutting segments as needed; false drops the frame.
    private fun timing(stamp: Long, idr: Boolean, marked: Boolean, print: Int): Boolean {
        val timed = stamp != NONE
        val pts = if (timed) stamp else (System.nanoTime() / 1_000_000 * 90 and MASK33)

        // Within a replayed stretch, frames that already went out are dropped.
        var returned = false
        // copyUntil holds while frames at or before it were already sent; the first other frame
        // clears it.
        if (copyUntil != NONE) {
            if (delta(pts, copyUntil) <= 0) {
                if (timed && sent(pts, print)) return false
                returned = true
            }
            copyUntil = NONE
        }
        if (out != null && last != NONE) {
            val forward = delta(pts, last)
            // A frame that already went out is the provider replaying itself.
            if (!returned && forward <= 0 && timed && sent(pts, print)) {
                // Everything up to the newest stamp sent counts as the replayed stretch.
                copyUntil = last
                return false
            }
            // New frames inside a replay, or a jump in the clock, start a new sequence.
            if (returned || forward > JUMP || forward < -BACK_JUMP) {
                // The old segment ends one FRAME (40 ms) after its last stamp. The next one waits
                // for a key frame and is flagged as a discontinuity. soundJump lets soundGoesOut
                // tell old sound from new.
                end(last + FRAME)
                pendingDisc = true
                lastIdr = NONE
                waited = 0
                soundJump = forward
                soundBehind = NONE
                sentCount = 0
            }
        }
        if (idr || lastIdr == NONE) lastIdr = pts
        // Example: a marked frame 990_000 ticks (11 s) after the last IDR counts as a cut point;
        // before that only IDR frames do.
        val keyed = idr || (marked && delta(pts, lastIdr) >= IDR_WAIT)

        if (out == null) {
            // Frames before a segment opens are accepted but go nowhere, since out is null. After
            // KEY_WAIT frames, or MAX (12 s) past the last IDR or first frame, a segment opens
            // without a key frame.
            if (!keyed) {
                // Wait for a key frame, but not forever.
                waited++
                if (waited < KEY_WAIT && delta(pts, lastIdr) < MAX) return true
            }
            // Picture well before the sound starts is passed over.
            if (soundFrom != NONE && delta(soundFrom, pts) > SOUND_LATE) {
                // Example: sound from 90_000 and picture at 0 differ by 1 s, more than SOUND_LATE
                // (0.5 s), so this frame is passed over.
                if (passedOver == NONE) passedOver = pts   // remember where, once
                return true
            }
            begin(pts)
            soundFresh = true
            soundBehind = NONE
            startWithSound(pts)
            last = pts
            sent(pts, print, true)
            return true
        }

        // Example: with TARGET 135_000 (1.5 s), a key frame 1.6 s in cuts. Without key frames the
        // cut comes at MAX, 12 s.
        val dt = delta(pts, segStart)
        // Cut at a key frame once the segment is long enough, or anywhere when it is too long.
        if (keyed && dt >= TARGET || dt >= MAX) {
            end(pts)
            begin(pts)
        }
        last = pts
        sent(pts, print, true)
        return true
    }

    private fun begin(ts: Long) {
        val o = ByteArrayOutputStream(1 shl 20)
        // pat is set whenever pmt is, since the PMT pid is learned only from a PAT, and begin runs
        // only after a PMT was read.
        val patOut = psiPackets(0, pat!!, ccPat)
        // The counters carry on across segments, so PAT and PMT continuity holds when segments
        // play back to back.
        ccPat = (ccPat + patOut.size / PACKET) and 0x0f
        o.write(patOut)
        val pmtOut = psiPackets(pmtPid, pmt!!, ccPmt)
        ccPmt = (ccPmt + pmtOut.size / PACKET) and 0x0f
        o.write(pmtOut)
        out = o
        segStart = ts
        segDisc = pendingDisc
        pendingDisc = false
    }

    // With a separate sound track the segment is held until its sound frames are complete.
    private fun end(endTs: Long) {
        val o = out ?: return
        out = null
        release()
        // Example: 135_000 ticks make 1.5 s; a segment never counts under 0.04 s.
        val dur = maxOf(0.04, delta(endTs, segStart).toDouble() / 90_000)
        mediaSeconds += dur
        // Without a separate sound track nothing more belongs to the segment.
        if (soundPid < 0 || soundPid == timingPid) emit(o, dur, segDisc)
        else held = Held(o, dur, segDisc)
    }

    private fun release() {
        val h = held ?: return
        held = null
        emit(h.data, h.seconds, h.disc)
    }

    private fun emit(o: ByteArrayOutputStream, dur: Double, disc: Boolean) {
        segmentsMade++
        onSegment(o.toByteArray(), dur, disc)
    }

    private fun psiPackets(pid: Int, section: ByteArray, cc0: Int): ByteArray {
        val o = ByteArrayOutputStream()
        var cc = cc0
        var off = 0
        var first = true
        // At least one packet goes out, even for an empty section.
        while (off < section.size || first) {
            // Bytes after the section stay 0xff as stuffing.
            val pkt = ByteArray(PACKET) { 0xff.toByte() }
            pkt[0] = SYNC
            pkt[1] = ((if (first) 0x40 else 0) or ((pid shr 8) and 0x1f)).toByte()
            pkt[2] = pid.toByte()
            pkt[3] = (0x10 or (cc and 0x0f)).toByte()
            var p = 4
            // A pointer_field of 0 puts the section right after it.
            if (first) { pkt[p] = 0; p++ }
            val n = minOf(PACKET - p, section.size - off)
            section.copyInto(pkt, p, off, off + n)
            off += n; first = false; cc++
            o.write(pkt)
        }
        return o.toByteArray()
    }

    companion object {
        const val PACKET = 188
        private const val SYNC = 0x47.toByte()
        private const val H264 = 0x1b
        private const val AAC_ADTS = 0x0f
        private const val PES_AUDIO = 0xC0.toByte()
        private const val PES_PRIVATE = 0xBD.toByte()

        // Clock values are in 90 kHz ticks.
        private const val JUMP = 900_000L          // forward jump that starts a new sequence
        private const val BACK_JUMP = 90_000L      // backward jump that starts a new sequence
        private const val IDR_WAIT = 990_000L      // after this a marked frame counts as a cut point
        private const val FRAME = 3_600L           // added to the last stamp when a segment ends

        private const val SOUND_WAIT = 1_620_000L  // longest wait for a sound verdict
        private const val SOUND_LATE = 45_000L     // sound this far behind the picture is waited for
        private const val SOUND_STUCK = 540_000L   // backward sound is dropped for at most this long
        private const val MAX = 1_080_000L
        private const val TARGET = 135_000L
        private const val KEY_WAIT = 900

        private const val NULL_PID = 0x1fff
        private const val LOOK_PACKETS = 64
        private const val MAX_JUNK = 1 shl 18
        private const val NONE = Long.MIN_VALUE
        private const val SOUND_BYTES = 1 shl 16
        private const val SOUND_FRAMES = 3
        private const val SOUND_HOLD = 1 shl 25
        private const val SENT_KEPT = 1 shl 12
        private const val PRINT_BYTES = 128
        private const val MASK33 = 0x1FFFFFFFFL
        private val VIDEO_TYPES = setOf(0x01, 0x02, 0x10, 0x1b, 0x20, 0x24, 0x42, 0xd1, 0xea)
        private val DOLBY = setOf("ac3", "eac3")

        private fun videoMessage(type: Int): String {
            val codec = when (type) {
                0x01, 0x02 -> "MPEG-2"
                0x10 -> "MPEG-4"
                0x24 -> "HEVC (H.265)"
                0x42 -> "AVS"
                0xea -> "VC-1"
                else -> "in a format Cast devices don't support"
            }
            return "This channel's picture is $codec, which Cast devices can't play from a live stream. Try another version of the channel (Options, then Other versions)."
        }

        // The stamp of a PES header, NONE when it has none.
        private fun pesTime(b: ByteArray, p: Int, end: Int): Long {
            // 14 bytes cover the fixed PES header and a 5-byte PTS. Flags value 3 means PTS then
            // DTS. DTS is taken because decode order keeps rising when frames are reordered.
            if (p + 14 > end || b[p].toInt() != 0 || b[p + 1].toInt() != 0 || b[p + 2].toInt() != 1) return NONE
            return when ((b[p + 7].toInt() shr 6) and 0x3) {
                2 -> stamp(b, p + 9)                                 // PTS
                3 -> if (p + 19 <= end) stamp(b, p + 14) else stamp(b, p + 9)   // DTS when present, else PTS
                else -> NONE
            }
        }

        /**
         * Marker bits are masked out; 3, 15 and 15 bits make the 33-bit stamp.
         */
        private fun stamp(b: ByteArray, i: Int): Long =
            (((b[i].toLong() and 0x0e) shl 29) or
                ((b[i + 1].toLong() and 0xff) shl 22) or
                ((b[i + 2].toLong() and 0xfe) shl 14) or
                ((b[i + 3].toLong() and 0xff) shl 7) or
                ((b[i + 4].toLong() and 0xfe) shr 1))

        // Signed difference of two 33-bit clock values.
        private fun delta(a: Long, b: Long): Long {
            // Example: a = 5 just after the 33-bit clock wrapped and b = 2^33 - 1 give 6, not a
            // huge negative. Results above 2^32 - 1 are read as negative.
            val d = (a - b) and MASK33
            return if (d > 0xFFFFFFFFL) d - (MASK33 + 1) else d
        }

        // MPEG-2 PSI CRC-32 (poly 0x04C11DB7)
        fun crc32(b: ByteArray): Int {
            // Starts at all ones with no final inversion, so running it over a section together
            // with its CRC gives 0.
            var crc = -1
            for (x in b) {
                crc = crc xor ((x.toInt() and 0xff) shl 24)
                repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04c11db7 else crc shl 1 }
            }
            return crc
        }

        private fun buildSection(tableId: Int, idExt: Int, payload: ByteArray, version: Int = 0): ByteArray {
            // Five header bytes after the length field plus 4 CRC bytes; a 4-byte PAT entry gives
            // 13.
            val sectionLength = payload.size + 9
            val o = ByteArrayOutputStream(sectionLength + 3)
            o.write(tableId)
            o.write(0xb0 or ((sectionLength shr 8) and 0x0f)); o.write(sectionLength and 0xff)
            o.write((idExt shr 8) and 0xff); o.write(idExt and 0xff)
            o.write(0xc1 or ((version and 0x1f) shl 1))   // version_number, current_next = 1
            o.write(0); o.write(0)                   // section numbers
            o.write(payload)
            val body = o.toByteArray()
            val crc = crc32(body)
            return body + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
        }
    }

    /**
     * Keeps a pid's continuity counter running on after packets were left out,
     * by shifting the counters that follow.
     */
    private class Counter {
        var leftOut = false
        private var cameIn = -1
        private var last = -1
        private var shift = 0

        fun pass(b: ByteArray, off: Int, payload: Boolean) {
            val v = b[off + 3].toInt()
            val cc = v and 0x0f

            // A counter that neither repeats nor steps by one means packets went missing upstream.
            if (payload && cameIn >= 0 && cc != ((cameIn + 1) and 0x0f) && cc != cameIn) leftOut = true

            // Example: the last packet out carried 3 and one arrives with 9 after a gap. With a
            // payload the shift is (9 - 4) and 15 = 5, so it leaves as 4. Packets without payload
            // do not step the counter, hence last rather than last + 1.
            if (leftOut && last >= 0) shift = (cc - (if (payload) last + 1 else last)) and 0x0f
            leftOut = false
            if (payload) cameIn = cc
            val out = (cc - shift) and 0x0f
            last = out
            if (shift != 0) b[off + 3] = ((v and 0xf0) or out).toByte()
        }

        fun reset() {
            cameIn = -1; last = -1; shift = 0; leftOut = false
        }
    }
}
