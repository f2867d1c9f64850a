/*
 * Feedback reply made of the BaseResponse status fields plus a data object that is null when
 * omitted.
 */
package com.lemon.qmoji.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FeedbackResponse : BaseResponse() {

    @SerializedName("data")
    @Expose
    var data: FeedBackData? = null

}
