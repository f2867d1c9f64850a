/*
 * Small builders that apply a configuration lambda to a fresh OkHttp builder and build the result,
 * plus an interceptor helper that resends the current request as cache-only.
 */
package com.lemon.common.util

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

fun createClient(block: OkHttpClient.Builder.() -> Unit): OkHttpClient {
    val builder = OkHttpClient.Builder()
    builder.block()
    return builder.build()
}

fun createRequest(block: Request.Builder.() -> Unit): Request {
    val builder = Request.Builder()
    builder.block()
    return builder.build()
}

@Throws(IOException::class)
fun Interceptor.Chain.fromCache(): Response {
    // FORCE_CACHE tells OkHttp to answer from its cache without using the network.
    val request = request().newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()
    return proceed(request)
}
