/*
 * Builds the default extractor set and swaps each MPEG-TS extractor for a WatchedExtractor around
 * a new TsExtractor that reads one program, starts timestamps at zero and takes its payload
 * readers from GuardedPayloads. The optional onClockJump and onReach callbacks, and allAudio, pass
 * through to that wrapper unchanged. GuardedPayloads keeps per-instance state across one round of
 * reader creation, so each TsExtractor gets its own instance.
 */
package app.cydatro

import android.net.Uri
import android.util.SparseArray

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.ts.Ac3Reader
import androidx.media3.extractor.ts.AdtsReader
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.PesReader
import androidx.media3.extractor.ts.TsExtractor
import androidx.media3.extractor.ts.TsPayloadReader

class GuardedExtractorsFactory(
  private val tsFlags: Int,
  private val captions: List<Format> = emptyList(),
  /** Forward every audio track, not just the first. */
  private val allAudio: Boolean = false,
  constantBitrateSeeking: Boolean = false,
  private val onClockJump: ((Long) -> Unit)? = null,
  private val onReach: ((Long, Long) -> Unit)? = null,
) : ExtractorsFactory {
  /**
   * Every non-TS format comes from this factory as configured, and tsFlags also reach the TS
   * payload readers below.
   */
  private val defaults = DefaultExtractorsFactory()
    .setTsExtractorFlags(tsFlags)
    .setConstantBitrateSeekingEnabled(constantBitrateSeeking)

  override fun createExtractors(): Array<Extractor> = guarded(defaults.createExtractors())

  override fun createExtractors(uri: Uri, responseHeaders: Map<String, List<String>>): Array<Extractor> =
    guarded(defaults.createExtractors(uri, responseHeaders))

  /**
   * Edits the given array in place and returns the same array, so non-TS extractors keep their
   * slots and order.
   */
  private fun guarded(extractors: Array<Extractor>): Array<Extractor> {
    for (i in extractors.indices) {
      if (extractors[i] is TsExtractor) {
        // The inner TsExtractor gets extractor flags 0, and tsFlags go only to GuardedPayloads.
        extractors[i] = WatchedExtractor(
          TsExtractor(
            TsExtractor.MODE_SINGLE_PMT,
            0,
            DefaultSubtitleParserFactory(),
            TimestampAdjuster(0), // first sample timestamp maps to 0
            GuardedPayloads(tsFlags, captions, allAudio),
            TsExtractor.DEFAULT_TIMESTAMP_SEARCH_BYTES,
          ),
          onClockJump,
          allAudio,
          onReach,
        )
      }
    }
    return extractors
  }

  /** Payload readers that keep only the first audio track unless [allAudio], and read
   *  AC-3 and E-AC-3 through an [Ac3StartGuard]. */
  class GuardedPayloads(flags: Int, captions: List<Format> = emptyList(), private val allAudio: Boolean = false) : TsPayloadReader.Factory {
    private val defaults = DefaultTsPayloadReaderFactory(flags, captions)
    /**
     * Whether an audio reader was already handed out since the last createInitialPayloadReaders
     * call.
     */
    private var hasAudio = false

    /**
     * Resetting here makes each fresh set of initial readers start counting audio tracks again.
     */
    override fun createInitialPayloadReaders(): SparseArray<TsPayloadReader> = defaults.createInitialPayloadReaders().also { hasAudio = false }

    override fun createPayloadReader(streamType: Int, esInfo: TsPayloadReader.EsInfo): TsPayloadReader? {
      val audio = streamType in AUDIO_TYPES
      // A null return leaves that stream without a reader. For example, with AAC listed before
      // AC-3, the AAC reader is kept and AC-3 gets null unless allAudio is set.
      if (audio && hasAudio && !allAudio) return null
      val reader = when (streamType) {
        TsExtractor.TS_STREAM_TYPE_AC3, TsExtractor.TS_STREAM_TYPE_E_AC3 -> PesReader(
          Ac3StartGuard(
            Ac3Reader(esInfo.language, esInfo.roleFlags, MimeTypes.VIDEO_MP2T),
            AdtsReader(false, esInfo.language, esInfo.roleFlags, MimeTypes.VIDEO_MP2T),
          ),
        )
        else -> defaults.createPayloadReader(streamType, esInfo)
      }
      // hasAudio is set only when a reader exists. If the defaults return null for the first audio
      // type, a later audio track can still be taken.
      if (audio && reader != null) hasAudio = true
      return reader
    }

    private companion object {
      /** MPEG-TS stream types that carry audio. */
      val AUDIO_TYPES = setOf(
        TsExtractor.TS_STREAM_TYPE_MPA, TsExtractor.TS_STREAM_TYPE_MPA_LSF,
        TsExtractor.TS_STREAM_TYPE_AAC_ADTS, TsExtractor.TS_STREAM_TYPE_AAC_LATM,
        TsExtractor.TS_STREAM_TYPE_AC3, TsExtractor.TS_STREAM_TYPE_E_AC3, TsExtractor.TS_STREAM_TYPE_AC4,
        TsExtractor.TS_STREAM_TYPE_DTS, TsExtractor.TS_STREAM_TYPE_HDMV_DTS,
        TsExtractor.TS_STREAM_TYPE_DTS_HD, TsExtractor.TS_STREAM_TYPE_DTS_UHD,
        TsExtractor.TS_STREAM_TYPE_MHAS,
      )
    }
  }
}
