/*
 * Retrofit interface for the main API. It posts a global config request or user feedback, each
 * model sent as the request body, and returns Calls that callers enqueue or execute.
 */
package com.lemon.qmoji.api

import com.lemon.common.net.ENDPOINT
import com.lemon.common.net.HOOK
import com.lemon.qmoji.data.model.FeedbackModel
import com.lemon.qmoji.data.model.GlobalConfigModel
import com.lemon.qmoji.data.response.FeedbackResponse
import com.lemon.qmoji.data.response.GlobalConfigResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

@ENDPOINT("https://api.app.example/v1/")
@HOOK(Interceptor::class)
interface QmojiApi {
    @POST("globalconfig")
    fun globalConfig(@Body model: GlobalConfigModel): Call<GlobalConfigResponse>


    @POST("feedback")
    fun feedback(@Body model: FeedbackModel): Call<FeedbackResponse>
}
