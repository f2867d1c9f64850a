/*
 * Window and resource helpers that read the application's resources through ModuleCommon, so they
 * fail before its init. The fullscreen pair sets and clears the same two layout flags.
 */
package com.lemon.common.util

import android.app.Activity
import android.os.Build
import android.view.View
import com.lemon.common.ModuleCommon

object SystemUtils {
    private val resources get() = ModuleCommon.application.resources

    /** A transparent status bar over the content needs Lollipop. */
    fun isFullscreenSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    /** Dark status bar icons need Marshmallow. */
    fun isLightStatusBarAvailable() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    fun enterfullScreenMode(activity: Activity) {
        val decor = activity.window.decorView
        decor.systemUiVisibility = decor.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    fun exitFullScreenMode(activity: Activity) {
        val decor = activity.window.decorView
        decor.systemUiVisibility = decor.systemUiVisibility and
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE).inv()
    }

    fun getStatusBarHeight(): Int {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        // Zero when the platform has no such dimension.
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    /**
     * Adds 0.5 to round to nearest: 10 dp at density 2.75 gives 27.5 + 0.5, so 28.
     */
    fun dip2px(dp: Float): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Same rounding in reverse: 28 px at density 2.75 is about 10.18, so 10.
     */
    fun px2dip(px: Float): Int = (px / resources.displayMetrics.density + 0.5f).toInt()
}
