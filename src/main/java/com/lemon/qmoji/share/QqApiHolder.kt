/*
 * Lazily creates one Tencent instance on the first getApi call, using that call's context, and
 * returns the same instance on every later call.
 */
package com.lemon.qmoji.share

import android.content.Context

import com.tencent.tauth.Tencent

object QqApiHolder {
    private val APP_ID = "YOUR_QQ_APP_ID"

    private lateinit var api : Tencent

    private var initialized = false

    private fun initApi(context: Context) {
        if (!initialized) {
            api = Tencent.createInstance(APP_ID, context)
            initialized = true
        }
    }

    fun getApi(context: Context): Tencent {
        initApi(context)
        return api
    }
}
