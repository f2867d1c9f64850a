/*
 * Toast shortcuts for contexts and fragments, all short-length and shown through CustomToast. The
 * fragment forms go through the host activity, and the JvmName functions give Java callers plain
 * static calls.
 */
package com.lemon.ui.util

import android.app.Fragment
import android.content.Context
import android.widget.Toast
import com.lemon.ui.views.CustomToast

/**
 * Duration is always LENGTH_SHORT.
 */
fun Context.showToast(message: CharSequence) {
    CustomToast(this, message, Toast.LENGTH_SHORT)
}

/**
 * A detached fragment has a null activity, which throws here.
 */
fun Fragment.showToast(message: CharSequence)
        = activity.showToast(message)

fun Context.showToastRes(resId: Int) {
    // Resolves the string resource here, so an unknown id throws.
    CustomToast(this, resources.getText(resId), Toast.LENGTH_SHORT)
}

fun Fragment.showToastRes(resId: Int)
        = activity.showToastRes(resId)

@JvmName("showToastIn") fun showToast(fragment: Fragment, message: CharSequence) = fragment.showToast(message)

@JvmName("showToastResIn") fun showToastRes(fragment: Fragment, resId: Int) = fragment.showToastRes(resId)
