package app.cydatro

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Works out the source frame rate from the packet timestamps the demuxer hands
 * out. MPEG-TS stamps video on a fixed 90 kHz clock, so every gap between frames
 * is a whole number of frame lengths; the common length of the gaps is the frame
 * length.
 *
 * Gaps are gathered in windows of [WINDOW_US] of video; at most [MAX_WINDOWS]
 * are tried.
 */
class FrameRateMeter {
  private var lastUs = NONE
  private val gaps = LongArray(MAX_GAPS)
  private var count = 0
  private var spanUs = 0L
  private var windows = 0
  private var done = false

  /** Returns the measured fps once a window completes, null while still counting or when it can't tell. */
  fun add(ptsUs: Long): Double? {
    if (done) return null
    val prev = lastUs
    // lastUs moves even when the gap is rejected, so after a seek counting restarts from the new
    // position.
    lastUs = ptsUs
    if (prev == NONE) return null
    val gap = ptsUs - prev
    // After a seek the first gap spans the whole skip; keep in-range steps only.
    if (gap !in MIN_GAP_US..MAX_GAP_US) return null
    gaps[count++] = gap
    spanUs += gap
    // A window closes at 1.5 s of summed gaps or when the array is full. Because it closes when
    // full, count never passes MAX_GAPS.
    if (spanUs < WINDOW_US && count < MAX_GAPS) return null

    val fps = measure()
    count = 0
    spanUs = 0
    // A failed window retries until MAX_WINDOWS. A measured rate, or the last failure, sets done,
    // and from then on add always returns null.
    if (fps == null && ++windows < MAX_WINDOWS) return fps
    done = true
    return fps
  }

  private fun measure(): Double? {
    val sorted = gaps.copyOf(count).also { it.sort() }
    val frame = frameLength(sorted) ?: return null
    // Every gap should land on a whole number of frames; at least nine in ten must.
    var spanUs = 0L
    var frames = 0L
    var steady = 0
    for (i in 0 until count) {
      // coerceAtLeast(1) compares a gap shorter than half a frame against one whole frame.
      val n = (gaps[i].toDouble() / frame).roundToLong().coerceAtLeast(1)
      // A gap is steady within a tenth of a frame. For a 40_000 us frame, that is 4_000 us.
      if (abs(gaps[i] - n * frame) <= frame / 10) {
        frames += n
        spanUs += gaps[i]
        steady++
      }
    }
    if (steady * 10 < count * 9) return null
    // For example, 38 gaps of 40_000 us give 38 frames over 1_520_000 us, which is 25 fps.
    return frames * 1_000_000.0 / spanUs
  }

  /**
   * The common frame length. Groups the sorted gaps into runs within
   * [SAME_GAP_US]; the mean of each run is folded into a length that all runs
   * are whole multiples of.
   */
  private fun frameLength(sorted: LongArray): Long? {
    var winner = 0L
    var i = 0
    while (i < sorted.size) {
      var j = i
      var sum = 0L
      // Each run is anchored at its smallest gap, sorted[i], so every member lies within
      // SAME_GAP_US of it.
      while (j < sorted.size && sorted[j] - sorted[i] <= SAME_GAP_US) sum += sorted[j++]
      val len = j - i
      // A lone gap is too few to count.
      if (len >= 2) {
        val mean = sum / len
        // For example, runs averaging 20_000 and 40_000 fold to 20_000, because 40_000 % 20_000 is
        // 0.
        winner = if (winner == 0L) mean else commonLength(winner, mean)
        if (winner == 0L) return null
      }
      i = j
    }
    // A real frame is no shorter than MIN_GAP_US.
    return winner.takeIf { it >= MIN_GAP_US }
  }

  /** Euclid on the two lengths, treating remainders within [SAME_GAP_US] as zero; 0 if nothing plausible is left. */
  private fun commonLength(a: Long, b: Long): Long {
    var max = maxOf(a, b)
    var min = minOf(a, b)
    do {
      val prev = max
      max = min
      if (max < MIN_GAP_US) return 0L
      min = prev % max
    } while (min > SAME_GAP_US && max - min > SAME_GAP_US)
    return max
  }

  private companion object {
    const val NONE = Long.MIN_VALUE
    /** Shortest frame we believe (125 fps). */
    const val MIN_GAP_US = 8_000L
    /** Longest gap counted. Past this we are seeking or waiting, not counting frames. */
    const val MAX_GAP_US = 100_000L
    /** How much video per window. */
    const val WINDOW_US = 1_500_000L
    const val MAX_GAPS = 320
    const val MAX_WINDOWS = 4
    /** Gaps within this in the sorted list are one frame; absorbs 90 kHz rounding. */
    const val SAME_GAP_US = 1_200L
  }
}
