package app.cydatro

/** A source error always carries a user-safe message. */
class SourceException(message: String) : Exception(message)
