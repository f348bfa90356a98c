/*
 * Taps at 0, 300 and 600 ms: the first passes and 300 is dropped. 600 passes, because only
 * accepted taps reset the time.
 */
package app.ui.util

import android.os.SystemClock
import android.view.View
import java.util.WeakHashMap

/**
 * Drops a second tap on the same view within [INTERVAL] ms of the last accepted one.
 */
object ClickGuard {

    private const val INTERVAL = 500L
    /**
     * Weak keys let views that are no longer referenced drop out of the map.
     */
    private val lastClicks = WeakHashMap<View, Long>()

    fun allowClick(view: View): Boolean {
        val now = SystemClock.elapsedRealtime()
        val last = lastClicks[view]
        if (last != null && now - last < INTERVAL) {
            return false
        }
        lastClicks[view] = now
        return true
    }
}
