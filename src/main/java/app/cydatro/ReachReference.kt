package app.cydatro

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReachReference(receiver: Any?) : FunctionReferenceImpl(2, receiver, FeedMeter::class.java, "noteReach", "noteReach(JJ)V", 0), Function2<@ParameterName(name = "firstByteMs") Any?, @ParameterName(name = "ms") Any?, Any?> {
    operator fun invoke(firstByteMs: kotlin.Long, ms: kotlin.Long) {
        (receiver as app.cydatro.FeedMeter).noteReach(firstByteMs, ms)
    }

    /**
     * Untyped entry: both arguments must be Numbers; each is narrowed to Long, keeping firstByteMs
     * before ms.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return invoke((p1 as kotlin.Number).toLong(), (p2 as kotlin.Number).toLong())
    }
}
