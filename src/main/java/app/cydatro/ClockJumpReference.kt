/*
 * Wraps a FeedMeter as a one-argument function that forwards a Long to its noteClockJump.
 */
package app.cydatro

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClockJumpReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, FeedMeter::class.java, "noteClockJump", "noteClockJump(J)V", 0), Function1<@ParameterName(name = "fromUs") Any?, Any?> {
    operator fun invoke(fromUs: Long) {
        (receiver as FeedMeter).noteClockJump(fromUs)
    }

    override fun invoke(p1: Any?): Any? {
        // The untyped entry requires a Number and narrows it to Long.
        return invoke((p1 as Number).toLong())
    }
}
