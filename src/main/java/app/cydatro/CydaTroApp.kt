/*
 * Holds the app-wide Core, built lazily on its first access.
 */
package app.cydatro

import android.app.Application

class CydaTroApp : Application() {
    // Created once, the first time anything needs it.
    val core by lazy { Core(this) }
}
