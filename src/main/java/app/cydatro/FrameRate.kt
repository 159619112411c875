package app.cydatro

import kotlin.math.abs
import kotlin.math.roundToInt

/** Standard rates we match to, in fps. NTSC-fractional and true progressive. */
private val MATCHED_FPS = doubleArrayOf(23.976023976023978, 24.0, 25.0, 50.0)

/** A mode is worth switching to if its refresh is within this relative error of the match. */
private const val HZ_TOLERANCE = 0.0005

/**
 * How close, relative to the standard rate, the estimate must be before we
 * switch at all.
 */
private const val FPS_TOLERANCE = 0.005

/**
 * The mode id to switch to for content of [fps], or `0` when we should leave
 * the display alone.
 *
 * Only modes of the current resolution whose refresh is a whole multiple of the
 * matched rate are considered; the highest refresh among them wins.
 */
fun pickDisplayMode(fps: Double, current: DisplayModeInfo, modes: List<DisplayModeInfo>): Int {
  // Nearest standard rate. For example, 29.97 fps lands on 25 and then fails the 0.125 fps
  // tolerance, so the display is left alone.
  val match = MATCHED_FPS.minBy { abs(it - fps) }
  // Written as a negated <= so a NaN estimate also returns 0.
  if (!(abs(match - fps) <= match * FPS_TOLERANCE)) return 0
  // If the current mode already fits, it is kept even when a higher-refresh mode would also fit.
  if (fits(current.hz, match)) return current.id
  return modes
    .filter { it.width == current.width && it.height == current.height && fits(it.hz, match) }
    .maxByOrNull { it.hz }
    ?.id ?: 0
}

/** Whether [hz] is an integral multiple of [fps], within [HZ_TOLERANCE]. */
private fun fits(hz: Float, fps: Double): Boolean {
  // For example, 47.952 Hz / 23.976 gives 2 and fits, while 59.94 Hz / 23.976 is 2.5, rounds to 3,
  // and misses by about 12 Hz.
  val multiple = (hz / fps).roundToInt()
  // multiple >= 1 rejects any refresh below half the frame rate.
  return multiple >= 1 && abs(hz - multiple * fps) <= hz * HZ_TOLERANCE
}
