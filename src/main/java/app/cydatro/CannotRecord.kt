package app.cydatro

/**
 * Thrown when a recording cannot be made.
 */
class CannotRecord(message: String) : Exception(message)
