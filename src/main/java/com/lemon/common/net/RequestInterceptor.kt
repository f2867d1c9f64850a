/*
 * Contract for hooks that take an OkHttp request and return the request to use.
 */
package com.lemon.common.net

import okhttp3.Request

/**
 * 网络请求拦截器
 */
interface RequestInterceptor {
    fun intercept(request: Request): Request
}
