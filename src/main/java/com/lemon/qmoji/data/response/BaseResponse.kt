/*
 * Base for server replies, holding the "ret", "errmsg" and "systime" status strings that
 * FeedbackResponse and GlobalConfigResponse inherit beside their own data field.
 */
package com.lemon.qmoji.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class BaseResponse {

    /**
     * Each field starts as an empty string, so an absent key reads as empty.
     */
    @SerializedName("ret")
    @Expose
    var ret: String = ""
    @SerializedName("errmsg")
    @Expose
    var errmsg: String = ""
    @SerializedName("systime")
    @Expose
    var systime: String = ""

    override fun toString(): String {
        return "ret is $ret, Systime is $systime, errmsg is $errmsg"
    }
}
