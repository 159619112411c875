package app.cydatro

import java.io.IOException

/** Error raised during an app update */
class UpdateProblem(message: String) : IOException(message)
