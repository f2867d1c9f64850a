package com.lemon.ui.views

import android.content.Context
import android.widget.Toast

/**
 * Shows the message as a toast as soon as it is made.
 */
class CustomToast(context: Context, message: CharSequence, duration: Int) {
    init {
        Toast.makeText(context.applicationContext, message, duration).show()
    }
}
