/*
 * Hands the context to the Twitter core SDK call n.aY.
 */
package com.lemon.qmoji.share

import android.content.Context

import com.twitter.sdk.android.core.n

object TwitterInitializer {
    fun init(context: Context) {
        n.aY(context)
    }
}
