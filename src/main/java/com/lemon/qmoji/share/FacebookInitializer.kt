package com.lemon.qmoji.share

import android.content.Context

import com.facebook.FacebookSdk

object FacebookInitializer {
    /**
     * Forwards to FacebookSdk.sdkInitialize on every call. No flag guards against calling it again.
     */
    fun init(context: Context) {
        FacebookSdk.sdkInitialize(context)
    }
}
