/*
 * Screen width in pixels; a null context falls back to the application.
 */
package com.lemon.common.util

import android.content.Context

object DisplayHelper {
    fun getScreenWidth(context: Context?): Int =
            (context ?: com.lemon.common.ModuleCommon.application).resources.displayMetrics.widthPixels
}
