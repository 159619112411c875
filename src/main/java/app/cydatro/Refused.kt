package app.cydatro

import java.io.IOException

/** A request the server turned away with the given HTTP status code. */
class Refused(val code: Int) : IOException("HTTP $code")
