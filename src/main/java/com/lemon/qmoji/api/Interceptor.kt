package com.lemon.qmoji.api

import com.lemon.common.constant.LmConstants
import com.lemon.common.net.RequestInterceptor
import com.lemon.common.util.DeviceUtils
import com.lemon.qmoji.app2.QmojiPaths
import okhttp3.Request

object Interceptor : RequestInterceptor {
    override fun intercept(request: Request): Request {
        // Every request on this hook is rebuilt with these fixed fields. The version numbers are
        // sent as decimal strings.
        val builder: Request.Builder = request.newBuilder()
        builder.P("Content-Type", "application/json,charset=UTF-8")
        builder.P(
            "lan",
            "0"
        )
        builder.P("pf", "0")
        builder.P(
            "vr",
            QmojiPaths.versionCode.toString()
        )
        builder.P(
            "sysvr",
            DeviceUtils.sdkVersion.toString()
        )
        builder.P("ch", LmConstants.CHANNEL)
        builder.P("mobile", DeviceUtils.model)
        builder.P("imei", DeviceUtils.imei)
        return builder.build()
    }
}
