/*
 * Shows a short Toast centred on screen with no x or y offset.
 */
package com.lemon.common.extension

import android.content.Context
import android.view.Gravity
import android.widget.Toast

fun Context.toastCenter(message: CharSequence) {
    val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
    toast.setGravity(Gravity.CENTER, 0, 0)
    toast.show()
}
