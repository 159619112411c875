package app.cydatro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlin.concurrent.thread

/**
 * The recording alarm. Each time it fires it runs one recordings tick on a background thread, keeping
 * the broadcast alive until the tick is done.
 */
class RecordAlarm : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // goAsync keeps the broadcast pending past onReceive; finish in the finally releases it
        // even if the tick throws.
        val pending = goAsync()
        thread(name = "record-alarm") {
            try {
                (ctx.applicationContext as CydaTroApp).core.recordings.tick()
            } catch (e: Exception) {
                Log.w("CydaTro", "Recording alarm failed", e)
            } finally {
                pending.finish()
            }
        }
    }
}
