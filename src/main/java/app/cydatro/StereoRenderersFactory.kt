package app.cydatro

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink

/**
 * Builds the player's renderers. When stereo output is selected the audio sink is the plain stereo sink
 * from [PlayerService.stereoSink]; otherwise it is the default one. Every sink is wrapped in
 * [PlayerService.DelayedSink].
 */
class StereoRenderersFactory(
    private val stereo: Boolean,
    private val service: PlayerService,
    context: Context,
) : DefaultRenderersFactory(context) {
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink? {
        // The stereo branch ignores the float and playback-params flags; only the default sink
        // receives them.
        val sink =
            if (stereo) service.stereoSink()
            else super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams)
        // A null sink from either branch stays null and is not wrapped; every non-null sink is
        // wrapped.
        return sink?.let(service::DelayedSink)
    }
}
