/*
 * Subclasses implement click, and onClick filters taps before calling it.
 */
package io.openim.android.ouicore.utils

import android.os.SystemClock
import android.view.View

/** A click listener that ignores a repeated tap within 500 ms of the last one. */
abstract class OnDedrepClickListener : View.OnClickListener {
    private var lastClick: Long? = null

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        // Timing counts from the last accepted tap: taps at 0, 400 and 600 ms run at 0 and 600.
        if (lastClick.let { it != null && now - it < 500 }) return
        lastClick = now
        click(v)
    }

    abstract fun click(v: View)
}
