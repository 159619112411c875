package app.cydatro

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Counts what the player actually pulls.
 */
class FeedMeter : TransferListener {
  /**
   * bytes and open are never reset by newConnection, so they count across every connection this
   * meter has watched.
   */
  val bytes = AtomicLong()
  val open = AtomicInteger()
  @Volatile private var lastDataNs = 0L

  /** Furthest clock jump start seen this connection, in us, or [NONE_US]. */
  private val jumpFromUs = AtomicLong(NONE_US)

  /** How far the pictures and the sound reach, in us, or [C.TIME_UNSET]. */
  @Volatile private var pictureUs = C.TIME_UNSET
  @Volatile private var soundUs = C.TIME_UNSET

  val clockJumpFromMs: Long get() =
    jumpFromUs.get().takeUnless { it == NONE_US }?.div(1000) ?: Long.MIN_VALUE
  val pictureToMs: Long get() =
    pictureUs.takeUnless { it == C.TIME_UNSET }?.div(1000) ?: Long.MIN_VALUE
  val soundToMs: Long get() =
    soundUs.takeUnless { it == C.TIME_UNSET }?.div(1000) ?: Long.MIN_VALUE

  override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

  /**
   * open rises here and falls in onTransferEnd, so it holds the number of transfers currently in
   * flight.
   */
  override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
    open.incrementAndGet()
  }

  override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
    bytes.addAndGet(bytesTransferred.toLong())
    // Stamped on every chunk. Zero is kept to mean nothing has arrived yet, which summary relies
    // on.
    lastDataNs = System.nanoTime()
  }

  override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
    open.decrementAndGet()
  }

  /**
   * The clock is about to step back from [fromUs]; keep the furthest jump so a
   * short lull can't hide it.
   */
  fun noteClockJump(fromUs: Long) { jumpFromUs.accumulateAndGet(fromUs) { a, b -> maxOf(a, b) } }

  /** The pictures and the sound demuxed; both as far as the buffer reached. */
  fun noteReach(pictureUs: Long, soundUs: Long) { this.pictureUs = pictureUs; this.soundUs = soundUs }

  /** A new connection: forget what state the old one reached. */
  fun newConnection() { jumpFromUs.set(NONE_US); pictureUs = C.TIME_UNSET; soundUs = C.TIME_UNSET }

  /**
   * One line: what the upstream did and how far ahead the buffer ran.
   */
  fun summary(positionMs: Long): String {
    val clock = if (jumpFromUs.get() == NONE_US) "no clock jump" else "clock jumped back"
    // The volatile field is read once so the zero check and the age use the same value.
    val ns = lastDataNs
    val last = if (ns == 0L) "no data yet" else "last data ${(System.nanoTime() - ns) / 1_000_000} ms ago"
    return "$clock, $last, picture ahead ${ahead(positionMs, pictureToMs)}, sound ahead ${ahead(positionMs, soundToMs)}"
  }

  /** [targetMs] in plain ms past [positionMs], or `none`. */
  private fun ahead(positionMs: Long, targetMs: Long): String =
    if (targetMs == Long.MIN_VALUE) "none" else "${targetMs - positionMs} ms"

  /**
   * NONE_US is Long.MIN_VALUE so any real jump position wins the maxOf in noteClockJump.
   */
  private companion object {
    /** No clock jump seen yet. */
    const val NONE_US = Long.MIN_VALUE
  }
}
