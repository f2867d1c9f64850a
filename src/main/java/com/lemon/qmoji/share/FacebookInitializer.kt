package com.lemon.qmoji.share

import android.content.Context

import com.facebook.k

object FacebookInitializer {
    /**
     * Forwards to k.X on every call. No flag guards against calling it again.
     */
    fun init(context: Context) {
        k.X(context)
    }
}
