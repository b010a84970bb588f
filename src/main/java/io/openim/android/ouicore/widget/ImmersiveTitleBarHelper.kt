/*
 * Draws the activity under a transparent status bar. It keeps the title bar clear of that bar by
 * padding the title bar's top to the status-bar height whenever insets are dispatched.
 */
package io.openim.android.ouicore.widget

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

object ImmersiveTitleBarHelper {
    /** Lays the transparent status bar over the screen; [titleBar], if given, is padded below it. */
    fun applyActivityImmersionBar(activity: Activity, titleBar: View?) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        activity.window.statusBarColor = Color.TRANSPARENT
        titleBar ?: return
        ViewCompat.setOnApplyWindowInsetsListener(titleBar) { v, insets ->
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0)
            insets
        }
    }
}
