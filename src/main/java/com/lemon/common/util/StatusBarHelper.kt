/*
 * Adjusts an activity's window and decor flags so the status bar is transparent, tinted,
 * light-themed or hidden. It uses SystemUtils for the layout flags and the bar height.
 */
package com.lemon.common.util

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

object StatusBarHelper {
    /** A transparent status bar drawn over the content. */
    fun translucent(activity: Activity) {
        val window = activity.window
        // Clears the translucent flag first, since with it set the bar color below is not applied.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }

    /** The status bar over an image header: transparent, with the content under it. */
    fun setTranslucentForImageView(activity: Activity, statusBarAlpha: Int, viewNeedOffset: View?) {
        translucent(activity)
        // Alpha 0–255 over black replaces the transparent color just set.
        activity.window.statusBarColor = Color.argb(statusBarAlpha, 0, 0, 0)
        SystemUtils.enterfullScreenMode(activity)
        // Pushes the view's content down by the bar height, since layout now extends under the
        // bar; calling twice adds the offset twice.
        viewNeedOffset?.let { it.setPadding(it.paddingLeft, it.paddingTop + SystemUtils.getStatusBarHeight(), it.paddingRight, it.paddingBottom) }
    }

    /** Dark icons on a light status bar. */
    fun setStatusBarLightMode(activity: Activity) {
        val decor = activity.window.decorView
        decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    fun setStatusBarVisible(activity: Activity, visible: Boolean) {
        if (visible) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }
}
