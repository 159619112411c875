package app.cydatro

/**
 * Plain holder; the three nullable strings may be absent.
 */
class NowNextP(val id: Long, val s: Long, val e: Long, val t: String, val sub: String?, val d: String?, val cat: String?, val ep: String?)
