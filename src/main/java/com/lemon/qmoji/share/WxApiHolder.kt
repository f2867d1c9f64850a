/*
 * Creates the WeChat API object on the first getApi call and registers it with the fixed app id.
 * The registered flag makes every later call return that same object without registering again.
 */
package com.lemon.qmoji.share

import android.content.Context

import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WxApiHolder {
    private val APP_ID: String = "YOUR_WECHAT_APP_ID"

    private lateinit var api: IWXAPI

    private var registered = false
    private fun initApi(context: Context) {
        if (!registered) {
            api = WXAPIFactory.createWXAPI(context, APP_ID, true)
            api.registerApp(APP_ID)
            registered = true
        }
    }

    fun getApi(context: Context): IWXAPI {
        initApi(context)
        return api
    }
}
