/*
 * Holds the "filename" and "uptoken" strings from a FeedbackResponse's data object; both stay null
 * if absent.
 */
package com.lemon.qmoji.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FeedBackData {

    @SerializedName("filename")
    @Expose
    var filename: String? = null
    @SerializedName("uptoken")
    @Expose
    var uptoken: String? = null


}
