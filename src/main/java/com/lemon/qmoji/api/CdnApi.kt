/*
 * Retrofit interface that fetches the sticker list JSON from the effect CDN base URL, with
 * Interceptor named as its hook.
 */
package com.lemon.qmoji.api

import com.lemon.common.net.ENDPOINT
import com.lemon.common.net.HOOK
import com.lemon.qmoji.data.response.emotion.StickerResponse
import retrofit2.Call
import retrofit2.http.GET

@ENDPOINT("https://cdn.app.example/effect/")
@HOOK(Interceptor::class)
interface CdnApi {
    @GET("v1/sticker_list.json")
    fun emotionList(): Call<StickerResponse>
}
