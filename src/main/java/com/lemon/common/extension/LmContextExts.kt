/*
 * Inflates a layout resource through this Context's LayoutInflater; attach decides whether the
 * view is added to viewGroup, which may be null.
 */
package com.lemon.common.extension

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Context拡張関数
 *
 * -------------------------------------------------------------------------------------------------
 */
fun Context.inflate(resId: Int, viewGroup: ViewGroup?, attach: Boolean): View {
    return LayoutInflater.from(this).inflate(resId, viewGroup, attach)
}
