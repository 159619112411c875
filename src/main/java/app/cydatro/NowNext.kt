/*
 * Holds one guide entry's start, stop, title and optional text fields, read-only.
 */
package app.cydatro

class NowNext(val id: Long, val start: Long, val stop: Long, val title: String, val sub: String?, val desc: String?, val cat: String?, val ep: String?)
