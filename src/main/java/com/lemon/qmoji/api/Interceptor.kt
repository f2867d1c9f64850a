/*
 * Rewrites each outgoing request to carry fixed headers: JSON content type, language and platform
 * set to 0, app version code, OS SDK version, channel, device model and IMEI. OkHttp's header()
 * replaces any existing value with the same name instead of adding a second one.
 */
package com.lemon.qmoji.api

import com.lemon.common.constant.LmConstants
import com.lemon.common.net.RequestInterceptor
import com.lemon.common.util.DeviceUtils
import com.lemon.qmoji.app.QmojiPaths
import okhttp3.Request

object Interceptor : RequestInterceptor {
    override fun intercept(request: Request): Request {
        val builder: Request.Builder = request.newBuilder()
        builder.header("Content-Type", "application/json,charset=UTF-8")
        builder.header(
            "lan",
            "0"
        )
        builder.header("pf", "0")
        builder.header(
            "vr",
            QmojiPaths.versionCode.toString()
        )
        builder.header(
            "sysvr",
            DeviceUtils.getSdkVersion().toString()
        )
        builder.header("ch", LmConstants.CHANNEL)
        builder.header("mobile", DeviceUtils.getModel())
        builder.header("imei", DeviceUtils.getImei())
        return builder.build()
    }
}
