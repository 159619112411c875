package app.cydatro

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReachReference(receiver: Any?) : FunctionReferenceImpl(2, receiver, FeedMeter::class.java, "noteReach", "noteReach(JJ)V", 0), Function2<@ParameterName(name = "pictureUs") Any?, @ParameterName(name = "soundUs") Any?, Any?> {
    operator fun invoke(pictureUs: Long, soundUs: Long) {
        (receiver as FeedMeter).noteReach(pictureUs, soundUs)
    }

    /**
     * Untyped entry: both arguments must be Numbers; each is narrowed to Long, keeping pictureUs
     * before soundUs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return invoke((p1 as Number).toLong(), (p2 as Number).toLong())
    }
}
