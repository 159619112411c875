package app.cydatro

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

class EventHub {
    private val subscribers = CopyOnWriteArrayList<LinkedBlockingQueue<String>>()
    /**
     * Bounded at 512 frames, so a stalled subscriber cannot grow memory without limit.
     */
    fun subscribe(): LinkedBlockingQueue<String> { val q = LinkedBlockingQueue<String>(512); subscribers.add(q); return q }
    fun unsubscribe(q: LinkedBlockingQueue<String>) { subscribers.remove(q) }
    fun publish(type: String, json: String) {
        if (subscribers.isEmpty()) return
        // Server-sent events framing: the blank line ends the event, so json must not contain
        // newlines.
        val frame = "event: $type\ndata: $json\n\n"
        // A full queue drops its oldest frame to make room for the new one.
        for (q in subscribers) if (!q.offer(frame)) { q.poll(); q.offer(frame) }
    }
}
